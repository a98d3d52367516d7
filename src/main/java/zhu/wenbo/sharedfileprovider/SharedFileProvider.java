/*
 * Extends the support library's FileProvider so shared files can be handed out as plain file URIs
 * or as content URIs, and so query results also carry the file's absolute path and MIME type.
 * attachInfo must run before query. It uses reflection to capture the parent's path strategy and
 * that strategy's getFileForUri method. query then uses them to resolve the URI to a File and wrap
 * the cursor in a SharedCursorWrapper.
 */
package zhu.wenbo.sharedfileprovider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SharedFileProvider extends FileProvider {
    /**
     * 如果目标应用拥有「读取外部存储」权限，则返回 {@link Uri#fromFile(File)}，
     * 否则返回 {@link FileProvider#getUriForFile(Context, String, File)}。
     *
     * @param context 用于获取 PackageManager 的 {@link Context}。
     * @param authority {@link FileProvider FileProvider} 的 authority。
     * @param file 要获取 Uri 的文件。
     * @param targetPackage 目标应用的包名。
     * @return {@code file} 对应的 Uri。
     *
     * @see FileProvider
     * @see FileProvider#getUriForFile(Context, String, File)
     */
    public static Uri getUriForFile(Context context, String authority,
                                    File file, String targetPackage) {
        // A target package granted READ_EXTERNAL_STORAGE gets a file URI it can open directly; any
        // other package gets a content URI under the given authority.
        if (context.getPackageManager()
                        .checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, targetPackage)
                        == PackageManager.PERMISSION_GRANTED) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, authority, file);
        }
    }

    private Method getFileForUri;
    private Object mStrategy;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The parent builds mStrategy in attachInfo, so it can only be read after this call.
        super.attachInfo(context, info);

        // 通过反射取得 FileProvider 私有的 mStrategy 及其 getFileForUri 方法
        try {
            Field mStrategyField = FileProvider.class
                    .getDeclaredField("mStrategy");
            mStrategyField.setAccessible(true);
            mStrategy = mStrategyField.get(this);
            getFileForUri = mStrategy.getClass()
                    .getMethod("getFileForUri", Uri.class);
            getFileForUri.setAccessible(true);

        } catch (Exception e) {
            // A reflection failure stops provider setup instead of leaving query with null
            // handles.
            throw new RuntimeException("反射准备失败", e);
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The MIME type comes from getType, and the path comes from the parent's strategy
            // resolving the same URI.
            return new SharedCursorWrapper(cursor, getType(uri), getFileForUri(uri).getAbsolutePath());
        }
        return null;
    }


    private File getFileForUri(Uri uri) {
        try {
            return (File) getFileForUri.invoke(mStrategy, uri);
        } catch (Exception e) {
            throw new RuntimeException("调用私有方法失败", e);
        }
    }
}
