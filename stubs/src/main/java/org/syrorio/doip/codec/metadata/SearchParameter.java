// Stand-in for the DOIP library's search parameters: the search clauses ({type, keyword} each)
// that the search request's body carries.
package org.syrorio.doip.codec.metadata;

import com.google.gson.JsonArray;

public class SearchParameter {
    public JsonArray params;
}
