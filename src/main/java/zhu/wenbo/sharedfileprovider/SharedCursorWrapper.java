/*
 * Presents a cursor that reports MediaStore's _data and mime_type columns even when the wrapped
 * cursor lacks them, appending each missing one after the real columns and answering it with a
 * fixed path or MIME type. The constructor fixes the appended indexes once. The column-lookup,
 * name, value and type overrides check the has flags and those indexes before falling through to
 * the wrapped cursor, so every row gives the same path and type.
 */
package zhu.wenbo.sharedfileprovider;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * 在原 Cursor 缺少 _data 和 mime_type 列时，追加这两列并返回给定的文件路径和 MIME 类型。
 */
class SharedCursorWrapper extends CursorWrapper {
    /**
     * Index given to an appended _data column, equal to the wrapped cursor's column count; -1 when
     * the wrapped cursor already has _data.
     */
    private final int fakeDataColumn;
    private final int fakeMimeTypeColumn;

    private final String mimeType;
    private final String filePath;
    private final boolean hasDataColumn;
    private final boolean hasMimeTypeColumn;

    public SharedCursorWrapper(Cursor cursor, String mimeType, String filePath) {
        super(cursor);

        hasDataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0;
        if(hasDataColumn) {
            fakeDataColumn = -1;
        }
        else {
            fakeDataColumn = cursor.getColumnCount();
        }

        hasMimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE) >= 0;
        if(hasMimeTypeColumn) {
            fakeMimeTypeColumn = -1;
        }
        else {
            // The MIME column goes right after the last real column, or after the appended _data
            // column; a wrapped cursor of 3 columns lacking both gives _data index 3 and mime_type
            // index 4.
            if (fakeDataColumn == -1)
                fakeMimeTypeColumn = cursor.getColumnCount();
            else
                fakeMimeTypeColumn = fakeDataColumn + 1;
        }
        this.filePath = filePath;
        this.mimeType = mimeType;
    }

    @Override
    public int getColumnCount() {
        int count = super.getColumnCount();
        // Each appended column adds one, so the 3-column example reports 5 columns.
        if(!hasDataColumn) ++count;
        if(!hasMimeTypeColumn) ++count;
        return count;
    }

    @Override
    public int getColumnIndex(String columnName) {

        // Names are matched ignoring case, and only for columns the wrapped cursor lacks, so an
        // existing column keeps its real index.
        if(!hasDataColumn && MediaStore.MediaColumns.DATA.equalsIgnoreCase(columnName)) {
            return fakeDataColumn;
        }

        if(!hasMimeTypeColumn && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(columnName)) {
            return fakeMimeTypeColumn;
        }

        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        // Appended names are looked up first, and only a name found nowhere is passed to the
        // wrapped cursor's method, which then throws.
        int index = getColumnIndex(columnName);
        return index >= 0 ? index : super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if(columnIndex == fakeDataColumn)
            return MediaStore.MediaColumns.DATA;

        if(columnIndex == fakeMimeTypeColumn)
            return MediaStore.MediaColumns.MIME_TYPE;

        return super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {

        if(hasDataColumn && hasMimeTypeColumn)
            return super.getColumnNames();

        String[] orig = super.getColumnNames();
        // Copying to the enlarged count leaves null slots at the appended indexes, which the next
        // steps fill; in the 3-column example the result has 5 entries.
        String[] result = Arrays.copyOf(orig, getColumnCount());

        if(!hasDataColumn)
            result[fakeDataColumn] = MediaStore.MediaColumns.DATA;

        if(!hasMimeTypeColumn)
            result[fakeMimeTypeColumn] = MediaStore.MediaColumns.MIME_TYPE;

        return result;
    }

    @Override
    public String getString(int columnIndex) {
        if(!hasDataColumn && columnIndex == fakeDataColumn) {
            return filePath;
        }

        if(!hasMimeTypeColumn && columnIndex == fakeMimeTypeColumn) {
            return mimeType;
        }

        return super.getString(columnIndex);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public int getType(int columnIndex) {
        if(!hasDataColumn && columnIndex == fakeDataColumn) {
            return Cursor.FIELD_TYPE_STRING;
        }

        if(!hasMimeTypeColumn && columnIndex == fakeMimeTypeColumn) {
            return Cursor.FIELD_TYPE_STRING;
        }

        return super.getType(columnIndex);
    }
}
