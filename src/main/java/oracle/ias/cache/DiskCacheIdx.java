package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/*
 * Represents the instance numbers of the objects
 * stored in a disk cache. Maintains an in-memory
 * array of the idx records, which are read from and
 * written to the idx file. Since the file can be
 * accessed by multiple processes on the same system,
 * updateNeeded() checks whether some other process
 * made changes to the idx file, and if so, the
 * in-memory version is refreshed.
 */
class DiskCacheIdx {

    /**
     * Each entry is stored as INST_SIZE base-64 digits, one per byte, so BASE is the bit width of
     * a digit and MASK keeps its low six bits.
     */
    private static final int BASE = 6;
    private static final int MASK = 0x3F;
    private static final int REC_PER_BLK = 8;
    /**
     * 64 entries per record, so an instance splits into record = inst >> 6 and entry = inst & 63.
     */
    private static final int INST_PER_REC = (1 << BASE);
    private static final int INST_REC_DIV = BASE;
    private static final int INST_REC_MOD = (INST_PER_REC - 1);

    // max possible number of instances for disk cache
    static final int INST_SIZE = 3;
    /**
     * Equals 64 * 64 * 64, the number of values three six-bit digits can hold; incrInst wraps at
     * it.
     */
    static final int MAX_INST = 262144;
    private static final int GIDX_REC_TAG = 0;
    private static final int PAD = 28;
    private static final int IDX_REC_TAG = 3;
    /**
     * Bytes 0-2 hold the global counter, read only from record 0, bytes 3-5 the record's entry
     * count, and entries start at byte 31.
     */
    private static final int IDX_START = IDX_REC_TAG + PAD;

    // for the header part add INST_SIZE bytes
    private static final int RECORDSIZE = INST_PER_REC * INST_SIZE + IDX_START;

    // Header consists of GIDX_REC_TAG, IDX_REC_TAG, PAD bytes,
    // followed by INST_SIZE bytes for each instance of the record

    int gidxInst; // last inst, allocated and written

    /**
     * Always a multiple of REC_PER_BLK records long, mirroring the idx file record for record.
     */
    byte idxTable[][];
    private File idxFile;
    private RandomAccessFile idxFileHdl;
    private int buckNum;

    private byte idxBuf[]; // for reading from idx file

    /**
     * Maintains up-to-date in-memory version of idx file.
     */
    DiskCacheIdx(String idxDir, String fileName, int num)
        throws IOException {
        idxFile = new File(idxDir, fileName);
        idxFileHdl = null;  // not open yet
        buckNum = num;
        idxBuf = new byte[REC_PER_BLK * RECORDSIZE]; // for reading blocks of recs
        growIdxTable();
        // The file is opened lazily, so a missing file is detected here and its first block is
        // written as zeros.
        if (!idxFile.exists()) {
            initIdxRecord(0);
        }
    }

    /**
     * Reads block of idx records from idx file: for idxRec,
     * reads the idx block starting at that record. Returns the
     * record number following the block, or 0 on EOF.
     */
    private int readIdxBlock(int idxRec, byte[] buf) 
        throws IOException {

        // Opening in "rw" mode creates the file if it does not exist.
        if (idxFileHdl == null) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }

        // Record 15, for example, starts at 15 * 223 = 3345.
        long offset = idxRec * RECORDSIZE;
        if (offset >= idxFileHdl.length()) {
            return 0;
        }

        idxFileHdl.seek(offset);

        idxFileHdl.read(buf, 0, REC_PER_BLK * RECORDSIZE);

        return (idxRec + REC_PER_BLK);
    }

    /**
     * Determines whether an idx record lies beyond
     * the end of the idx file.
     */
    private boolean isEOF(int idxRec) 
        throws IOException {

        if (idxFileHdl == null) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }

        if (idxRec * RECORDSIZE >= idxFileHdl.length()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Stores the first 3 bytes of idxBuf[offset] into an integer.
     */
    private int readInst(byte[] buf, int offset) {
        int inst = 0;
        for (int ii=0; ii < INST_SIZE; ii++) {
            // Bytes written by writeInst are digits 0..63, so sign extension does not arise for
            // them; digits 0, 15, 40 give 15 * 64 + 40 = 1000.
            inst = (inst << BASE) + buf[offset++];
        }
        return inst;
    }

    /**
     * Stores the first 3 bytes of inst (representing id of an object) 
     * into buff[offset].
     */
    void writeInst(byte[] buf, int offset, int inst) {
        offset += INST_SIZE;
        int ii = INST_SIZE;
        while (ii > 0) {
            // Fills from the last digit backwards, so 1000 becomes 0, 15, 40; bits above the
            // eighteenth are dropped, so values must stay below MAX_INST.
            buf[--offset] = (byte)(inst & MASK);
            inst = inst >> BASE;
            ii--;
        }
    }

    /**
     * For each invocation, checks is there a need for currently
     * in-memory instance of idx file to be updated with newer instance
     * from disk. Returns false if no need to update, otherwise updates
     * in-memory version of idx file with newer instance and returns true.
     */
    boolean updateNeeded() 
        throws IOException {

        boolean updateNeeded = false;
        int ii;

        // read the first idx record, which contains the global id
        readIdxBlock(0, idxBuf);

        // Only the three global-counter bytes are compared and copied; other records are brought
        // in by findNextUpdate.
        for (ii = 0; ii < INST_SIZE; ii++) {
            if (idxTable[0][ii] != idxBuf[ii]) {
                // mark that an update is needed
                updateNeeded = true;
                // update global counter
                idxTable[0][ii] = idxBuf[ii];
            }
        }

        if (updateNeeded) {
            gidxInst = readInst(idxBuf, 0);
        }
        return updateNeeded;
    }

    /**
     * Finds the first free instance in the in-memory table,
     * starting at lastInst. If there is none, the table is
     * expanded and the first new instance is returned.
     */
    int findFree(int lastInst) 
        throws IOException {

        // start at lastInst rec
        int idx = getIdxRec(lastInst);
        // Scanning starts at lastInst's entry within its record, then resumes at entry 0 of each
        // later record.
        int ii = getRecInst(lastInst);

        while (idx < idxTable.length) { // in-memory check
            for ( ; ii < INST_PER_REC; ii++) {

                int upd = IDX_START + (ii * INST_SIZE);

                // An entry is free when all three of its bytes are zero.
                boolean free = true;
                for (int jj = 0; jj < INST_SIZE; jj++) {
                    if (idxTable[idx][upd++] != 0) {
                        free = false;
                        break;
                    }
                }

                if (free) { 
                    return ((idx * INST_PER_REC) + ii);
                }
            } 
            idx++;
            ii = 0;
        }

        // no free (instance, gid) -- expand table of idx files
        lastInst = (idxTable.length * INST_PER_REC);
        // Runs before growIdxTable so both calls see the old table length; with an old length of 8
        // the returned instance is 8 * 64 = 512.
        initIdxRecord(idxTable.length);
        growIdxTable();
        return lastInst;
    }

    /**
     * Starting at lastInst, finds the next instance whose entry in
     * the idx file differs from the in-memory version. Unchanged
     * records are copied to in-memory on the way.
     * Returns the found instance, -1 on EOF, or a negative value
     * if no difference was found.
     */
    int findNextUpdate(int lastInst) 
        throws IOException {
        // for finding the correspond block offset
        int idx = getIdxRec(lastInst);
        int ii = getRecInst(lastInst);
        // idxBuf must already hold the eight-record block containing lastInst's record; bof is
        // that record's place in it, and later reads keep blocks aligned to multiples of
        // REC_PER_BLK.
        int bof = getBlkOffset(lastInst);
        int eob = REC_PER_BLK * RECORDSIZE;

        // Grows by a single block, which covers idx only when it is exactly one past the table.
        if (idx == idxTable.length) {
            // travelled past the in-memory table -- extend it
            growIdxTable();
        }

        if (isEOF(idx)) {
            return -1;
        }

        int pos;
        while ((pos = compareIdxRec(idxTable[idx], idxBuf, bof, ii)) < 0) {
            // Only -1 copies the disk record; -2 (entry count unchanged) leaves the in-memory
            // record as it was.
            if (pos == -1) {
                // no updates in this record, update in-memory
                System.arraycopy(idxBuf, bof, idxTable[idx], 0, RECORDSIZE);
            }
            // update idx for next cycle
            idx++;
            if (idx == idxTable.length) {
                // travelled past the in-memory table -- extend it
                growIdxTable();
            }

            // start from beginning of next record
            ii = 0;
            // update bof for next cycle
            bof += RECORDSIZE;

            // reached eob?
            if (bof == eob) {
                // reset bof, read another block
                bof = 0;
                // End of file ends the scan with pos still negative.
                if (readIdxBlock(idx, idxBuf) == 0) {
                    break;
                }
            }
        }

        // Turns an entry within the record into an instance number; entry 5 of record 3 gives 3 *
        // 64 + 5 = 197.
        if (pos >= 0) {
            // calculate new lastInst
            pos += (idx * INST_PER_REC);
        }

        // Entry 63 is the last in its record, so the whole record has been seen: copy it and, if
        // it closes the block, preload the next block for the following call.
        if (pos > 0 && getRecInst(pos) == INST_REC_MOD) {

            // last inst position in rec: update in-mem
            // with this idx rec
            System.arraycopy(idxBuf, bof, idxTable[idx], 0, RECORDSIZE);

            if (bof + RECORDSIZE == eob) {

                // move on to next idx block
                readIdxBlock(++idx, idxBuf);
            }
        }

        return pos;
    }

    /**
     * For a given rec, and valid starting position, find the first 
     * instance position where the in-memory record and the record
     * in idxBlk differ. Returns that position, -2 if recInst is 0
     * and the number of entries did not change, or -1 in case
     * that there are no differences.
     */
    private int compareIdxRec(byte[] memory, 
                              byte[] idxBlk,
                              int blkOffset,
                              int recInst) {

        int ii, upd, upde;
        boolean diff = true;

        // At entry 0 the header's entry count is compared before the entries.
        if (recInst == 0) {

            // check rec header first: number of entries per rec

            diff = false;
            upd = IDX_REC_TAG;
            for (ii = 0; ii < INST_SIZE; ii++) {
                if (memory[upd] != idxBlk[blkOffset + upd]) {
                    diff = true;
                    break;
                }
                ++upd;
            }

            if (!diff) {
                // pretend there were no updates in this 
                // rec -- number of entries wasn't changed
                return -2;
            }
        }

        // start checking from current recInst
        upd = (IDX_START + recInst * INST_SIZE);
        upde = RECORDSIZE;

        for ( ; upd < upde; upd++) {
            if (memory[upd] != idxBlk[blkOffset + upd]) {
                // A differing byte at offset 37 maps to entry (37 - 31) / 3 = 2.
                return ((upd - IDX_START) / INST_SIZE); 
            }
        }
        return -1;
    }

    /**
     * Writes a block of zeroed idx records to the idx file.
     */
    private void initIdxRecord(int recNum) 
        throws IOException {
        byte[] zeroBuf = new byte[RECORDSIZE];

        if (idxFileHdl == null) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }
        if (recNum > 0) {
            recNum = (idxTable.length * INST_PER_REC); // convert to inst
        }
        Arrays.fill(zeroBuf, 0, (RECORDSIZE - 1), (byte)0);
        long offset = getRecOffset(recNum);
        idxFileHdl.seek(offset);
        // Writes one block: eight zero records, 1784 bytes.
        for (int ii = 0; ii < REC_PER_BLK; ii++) {
            idxFileHdl.write(zeroBuf);
        }
    }

    /**
     * In-memory and idx file updated with gidxInst and with instNum
     * at the position of maxInst.
     */
    void writeHeader(int maxInst,
                     int instNum) 
        throws IOException {

        // For maxInst 130: record 2, entry 2 at byte 31 + 2 * 3 = 37, file offset 2 * 223 = 446.
        int idx = getIdxRec(maxInst);
        int pos = getInstOffset(maxInst);

        // update global counter to incrInst(gidxInst)
        gidxInst = incrInst(gidxInst);

        if (idxFileHdl == null) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }

        // update number of entries in current idx rec:
        // read number of entries, increment it
        int numEntries = incrInst(readInst(idxTable[idx], IDX_REC_TAG));
      
        // update byte array maintaining idx recs
        writeInst(idxTable[0], GIDX_REC_TAG, gidxInst);
        writeInst(idxTable[idx], pos, instNum);
        writeInst(idxTable[idx], IDX_REC_TAG, numEntries);

        // do idx file update
        idxFileHdl.seek(0);
        // Record 0 is always written for the global counter; when idx is 0 this write already
        // carries the entry and count, so the second write is skipped.
        idxFileHdl.write(idxTable[0]);
        if (idx != 0) {
            idxFileHdl.seek(getRecOffset(maxInst));
            idxFileHdl.write(idxTable[idx]);
        }
    }

    /**
     * Calls idxFile.delete, reinitializes it, reinitializes idxTable.
     */
    void reset() 
        throws IOException {

        // Dropping the handle first lets the file be deleted where open files can't be, and makes
        // initIdxRecord open a new one on the re-created file.
        close();
        idxFile.delete();
        // With the table nulled, growIdxTable starts over with eight empty records instead of
        // extending.
        idxTable = null;

        // first entry for global/local idx
        initIdxRecord(0);
        
        growIdxTable();
    }

    void close() {
        try {
            if (idxFileHdl != null) {
                idxFileHdl.close();
                idxFileHdl = null;
            }
        } catch (Exception ex0) {
            idxFileHdl = null;
        }
    }

    int incrInst(int inst) {
        // increment global counter
        if (++inst == MAX_INST) {
            // Wraps to 1, never 0, so 262143 is followed by 1 and the result is never an all-zero
            // entry, which findFree reads as free.
            inst = 1;
        }
        return inst;
    }

    int length() {
        return idxTable.length;
    }

    private void growIdxTable() {
        int ii,
            idxLen = 0;

        byte zeroBuf[] = new byte[RECORDSIZE];

        if (idxTable != null) {
            idxLen = idxTable.length;
        }

        // repeat adding enough zero-records to cover an entire idx_block
        idxLen = idxLen + REC_PER_BLK;
        byte tmpIdxTable[][] = new byte[idxLen][];

        if (idxTable != null) {
            // Existing record arrays are kept by reference; only the eight new ones are allocated,
            // all zero.
            System.arraycopy(idxTable, 0, tmpIdxTable, 0, idxTable.length);
        }

        idxTable = tmpIdxTable;

        Arrays.fill(zeroBuf, 0, (RECORDSIZE - 1), (byte)0);

        for (ii = idxTable.length - REC_PER_BLK; ii < idxLen; ii++) {
            idxTable[ii] = new byte[RECORDSIZE];
            System.arraycopy(zeroBuf, 0, idxTable[ii], 0, RECORDSIZE);
        }
    }

    /**
     * For an instance, returns the record # of the instance in the idx file.
     */
    private int getIdxRec(int inst) {
        return (inst >> INST_REC_DIV);
    }

    /**
     * For an instance, returns the entry number of the instance
     * within its idx file record.
     */
    private int getRecInst(int inst) {
        return (inst & INST_REC_MOD);
    }

    /**
     * For an instance, gets the entry position of the instance within its
     * idx record. Records start with IDX_START header bytes, entries for
     * all instances follow, one every INST_SIZE number of bytes.
     */
    private int getInstOffset(int inst) {
        // For inst 1000: entry 40 at byte 31 + 40 * 3 = 151.
        return IDX_START + (getRecInst(inst) * INST_SIZE);
    }

    /**
     * For an instance, gets the starting byte offset of the 
     * idx file record corresponding to that instance.
     */
    private int getRecOffset(int inst) {
        return (getIdxRec(inst) * RECORDSIZE);
    }

    /**
     * For an instance, returns the starting byte offset within 
     * eight-rec block for the idx file record.
     */
    private int getBlkOffset(int inst) {
        // For inst 1000: record 15, 15 % 8 = 7, offset 7 * 223 = 1561.
        return ((getIdxRec(inst) % REC_PER_BLK) * RECORDSIZE);
    }

    void printIndex() {
        byte[] buf = new byte[REC_PER_BLK * RECORDSIZE];
        int idxRec = 0;
        String rec;

        try {
            // Stops at the first block starting at or past end of file; any exception ends the
            // listing silently.
            while ((idxRec = readIdxBlock(idxRec, buf)) != 0) {
                for (int ii = 0; ii < REC_PER_BLK; ii++) {
                    rec = idxRecordToString(buf, ii * RECORDSIZE);
                    if (rec != null) {
                        System.err.println(rec);
                    }
                }
            }
        }
        catch(Exception ex0) {
        }
    }

    void dumpIndex() {
        byte[] buf = new byte[REC_PER_BLK * RECORDSIZE];
        int idxRec = 0;
        String rec;

        try {
            while ((idxRec = readIdxBlock(idxRec, buf)) != 0) {
                for (int ii = 0; ii < REC_PER_BLK; ii++) {
                    rec = idxRecordToString(buf, ii * RECORDSIZE);
                    if (rec != null) {
                        CacheInternal.trace(rec); 
                    }
                }
            }
        }
        catch(Exception ex0) {
        }
    }

    private String idxRecordToString(byte[] buf, int buffOffset) {
        // Output form is "bucket counter||count| e0 ... e63".
        String rec = buckNum + " ";

        int noOfEntries = readInst(buf, buffOffset + IDX_REC_TAG);

        // Records with an entry count of zero are not listed.
        if (noOfEntries == 0) {
            return null;
        }

        // Bytes 0-2 carry the global counter only in record 0.
        int firstEntry = readInst(buf, buffOffset + GIDX_REC_TAG);

        rec += firstEntry + "||";

        rec += noOfEntries + "|";
        
        buffOffset += IDX_START;

        for (int ii=0; ii < INST_PER_REC; ii++) {
            int pos = readInst(buf, buffOffset);
            rec += " " + pos;
            buffOffset += INST_SIZE;
        }
        return rec;
    }
}
