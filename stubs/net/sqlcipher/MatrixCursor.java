// Stand-in for SQLCipher's MatrixCursor: an in-memory cursor, handed on to Android's. See README, "Stand-ins".
package net.sqlcipher;

public class MatrixCursor extends android.database.MatrixCursor implements Cursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
