/*
 * Keeps an append-only list of UTF-8 strings in two files under ./ContractDB/<contract
 * dir>/<path>. The .data file holds the row bytes back to back. The .index file holds one 8-byte
 * long per row, giving the row's start offset in .data. put appends to both files,
 * getByOffsetAndCount finds each row's length from two neighbouring index entries, and size counts
 * index entries. Both put and getByOffsetAndCount are synchronized because they move the shared
 * file pointers of both files.
 */
package org.syrorio.datanet.router;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.sc.ContractProcess;

public class RowStore {
    RandomAccessFile dataFile;
    RandomAccessFile indexFile;
    static Logger LOGGER = LogManager.getLogger(RowStore.class);

    public RowStore(String path, String fileName) {
        File parent = new File("./ContractDB/" + ContractProcess.getContractDir());
        File dir = new File(parent, path);
        if (!dir.exists())
            dir.mkdirs();

        dataFile = openOrCreate(new File(dir, fileName + ".data"));
        indexFile = openOrCreate(new File(dir, fileName + ".index"));
    }

    /**
     * Opens the file read-write, creating it first if needed. Returns null if any IOException
     * occurs, so the field it is assigned to can be null.
     */
    private RandomAccessFile openOrCreate(File file) {
        try {
            LOGGER.info("open:" + file.getAbsolutePath());
            if (!file.exists()) {
                file.createNewFile();
                return new RandomAccessFile(file, "rw");
            } else {
                return new RandomAccessFile(file, "rw");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void put(String value) {
        // Null and empty values are dropped, so every indexed row spans at least one byte.
        if (value == null || value.length() == 0)
            return;
        seekToLast(indexFile);
        seekToLast(dataFile);
        try {
            // The data file's length before the write is the new row's start offset. Example:
            // after "ab" and "c" the index holds 0,2 and the data holds 3 bytes, so putting "xyz"
            // writes index entry 3.
            indexFile.writeLong(dataFile.length());
            dataFile.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<String> getByOffsetAndCount(int offset, int count) {
        List<String> ret = new ArrayList<>();
        try {
            // Row n's entry sits at byte n*8. If offset is at or past size(), this read throws
            // EOFException, which the outer catch turns into an empty list.
            indexFile.seek(offset * 8L);
            long readPos = indexFile.readLong();
            dataFile.seek(readPos);
            while (count > 0) {
                long nextPos = 0;
                try {
                    // A row's length is the next row's start minus its own. The last row has no
                    // next entry, so the end of the data file is used. Example: with index 0,2,3
                    // and 6 data bytes, offset 1 and count 5 returns "c" and then "xyz".
                    nextPos = indexFile.readLong();
                } catch (EOFException e) {
                    count = 0;
                    nextPos = dataFile.length();
                }
                byte[] data = new byte[(int) (nextPos - readPos)];
                // Both file pointers advance in step, so no further seek is needed between rows.
                dataFile.read(data);
                ret.add(new String(data, StandardCharsets.UTF_8));
                count--;
                readPos = nextPos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void seekToLast(RandomAccessFile file) {
        try {
            file.seek(file.length());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public long size(){
        try {
            // Each index entry is one 8-byte long, so the entry count is the row count.
            return indexFile.length()/8;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
