/*
 * Robolectric tests of SharedFileProvider.getUriForFile. They expect a file URI when the target
 * package holds READ_EXTERNAL_STORAGE, and a content URI otherwise. They also expect queries,
 * through the resolver or a directly built subclass, to carry DATA and MIME_TYPE columns after the
 * openable columns. setUp resets FileProvider's root cache and writes a five-byte note.txt before
 * each test, and install registers a fake package. The last test drives SharedCursorWrapper on
 * hand-made cursors to check that it only adds columns the base lacks.
 */
package zhu.wenbo.sharedfileprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedFileProviderTest {
    /**
     * The subclass test resolves a provider by this authority, so it must match a registered
     * provider.
     */
    private static final String AUTHORITY = "zhu.wenbo.sharedfileprovider.example.files";

    private Context context;
    private ContentResolver resolver;
    private File file;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots per authority, but each test gets a new files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so access must be forced and get is called with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The five bytes of "hello" are what the size and content assertions later expect.
        file = new File(context.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
    }

    /**
     * Both permission arrays are parallel, one entry each; a flag of 0 means the permission is
     * requested but not granted.
     */
    private void install(String packageName, boolean canReadStorage) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
        info.requestedPermissionsFlags = new int[] {
                canReadStorage ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void givesFileUriToTargetThatCanReadStorage() {
        install("com.example.reader", true);
        assertEquals(Uri.fromFile(file),
                SharedFileProvider.getUriForFile(context, AUTHORITY, file, "com.example.reader"));
    }

    @Test
    public void givesReadableContentUriToTargetWithoutPermission() throws Exception {
        install("com.example.other", false);
        Uri uri = SharedFileProvider.getUriForFile(context, AUTHORITY, file, "com.example.other");
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] buffer = new byte[16];
            // One read into the 16-byte buffer is expected to return all five bytes, and its count
            // bounds the decoded string.
            assertEquals("hello", new String(buffer, 0, in.read(buffer), "UTF-8"));
        }
    }

    private void assertQueryAddsPathAndType(Cursor cursor, Uri uri) {
        // The provider's two openable columns come first, followed by the appended path and type
        // columns in that order.
        assertEquals(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                        MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE),
                Arrays.asList(cursor.getColumnNames()));
        cursor.moveToFirst();
        assertEquals("note.txt", cursor.getString(0));
        assertEquals(5, cursor.getLong(1));
        assertEquals(file.getAbsolutePath(),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        // The type comes from the .txt extension, and the cursor's MIME_TYPE value must equal what
        // getType reports.
        assertEquals("text/plain", resolver.getType(uri));
        assertEquals(resolver.getType(uri),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        cursor.close();
    }

    @Test
    public void queryAddsDataAndMimeType() {
        // This package is never installed, so the URI goes through the provider and the resolver
        // can query it.
        Uri uri = SharedFileProvider.getUriForFile(context, AUTHORITY, file, "com.example.none");
        assertQueryAddsPathAndType(resolver.query(uri, null, null, null, null), uri);
    }

    public static class Subclass extends SharedFileProvider {
    }

    @Test
    public void subclassAttachesAndQueries() {
        Uri uri = SharedFileProvider.getUriForFile(context, AUTHORITY, file, "com.example.none");
        // The ProviderInfo is resolved with meta-data so the subclass attaches with the same path
        // configuration. query is then called on the instance directly, bypassing the resolver.
        SharedFileProvider provider = Robolectric.buildContentProvider(Subclass.class)
                .create(context.getPackageManager()
                        .resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA))
                .get();
        assertQueryAddsPathAndType(provider.query(uri, null, null, null, null), uri);
    }

    @Test
    public void wrapperAppendsOnlyTheMissingColumn() {
        MatrixCursor hasData = new MatrixCursor(new String[] {"a", MediaStore.MediaColumns.DATA});
        hasData.addRow(new Object[] {"x", "/own/path"});
        // The base already has DATA, so only MIME_TYPE is appended, at index 2. DATA keeps the
        // base's "/own/path" rather than the given path.
        Cursor cursor = new SharedCursorWrapper(hasData, "text/plain", "/given/path");
        cursor.moveToFirst();
        assertEquals(Arrays.asList("a", MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE), Arrays.asList(cursor.getColumnNames()));
        assertEquals(2, cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(MediaStore.MediaColumns.MIME_TYPE, cursor.getColumnName(2));
        assertEquals("text/plain", cursor.getString(2));
        assertEquals(Cursor.FIELD_TYPE_STRING, cursor.getType(2));
        assertEquals("/own/path", cursor.getString(1));
        cursor.close();

        MatrixCursor hasType = new MatrixCursor(new String[] {MediaStore.MediaColumns.MIME_TYPE});
        hasType.addRow(new Object[] {"image/png"});
        cursor = new SharedCursorWrapper(hasType, "text/plain", "/given/path");
        cursor.moveToFirst();
        // Here the base has MIME_TYPE, so only DATA is appended, at index 1, holding the given
        // path. The base's image/png stays in place of the given type.
        assertEquals(1, cursor.getColumnIndex("_DATA"));
        assertEquals("/given/path", cursor.getString(1));
        assertEquals("image/png", cursor.getString(0));
        cursor.close();
    }
}
