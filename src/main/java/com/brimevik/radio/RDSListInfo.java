/*
 * Stores up to six 8-byte station names copied from a flat byte buffer, and returns them as raw
 * bytes or as strings.
 */
package com.brimevik.radio;

import java.io.Serializable;

public class RDSListInfo implements Serializable {
    private byte[][] psNameList;

    public RDSListInfo() {
        this.psNameList = new byte[10][8];
    }

    public void set(byte[] psList, int startPos) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 8; j++) {
                // Row i takes 8 bytes from startPos+i*8; with startPos 4, row 2 reads indices 20
                // to 27, so psList needs startPos+48 bytes.
                this.psNameList[i][j] = psList[(i * 8) + startPos + j];
            }
        }
    }

    public String getPsName(int position) {
        // Rows 6 to 9 are never filled by set; a negative position throws.
        if (position < 6) {
            return new String(this.psNameList[position]);
        }
        return null;
    }

    public String[] getPsNameListString() {
        String[] ps = new String[6];
        for (int i = 0; i < 6; i++) {
            ps[i] = getPsName(i);
        }
        return ps;
    }

    public byte[][] getPsNameList() {
        return this.psNameList;
    }

    public void setPsNameList(byte[][] psNameList) {
        this.psNameList = psNameList;
    }
}
