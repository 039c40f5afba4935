// Stand-in for the DOIP library's search parameters.
package org.syrorio.doip.codec.metadata;

public class SearchParameter {
    public String query;
    public int pageNum;
    public int pageSize;
}
