/*
 * Host side (README): what the start and the tests play of the phone. The document storage
 * stand-in (stubs/documents) is registered with Robolectric as the system pickers' provider, and
 * the cache folder gets the free space of this machine's disk (Robolectric's StatFs says none).
 */
package host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import documents.FolderDocumentsProvider;

public final class Host {
    private Host() {
    }

    public static void setUp() {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        int blocks = (int) Math.min(Integer.MAX_VALUE, cache.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(cache, blocks, blocks, blocks);

        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** Grants the app reading a Uri, as a VIEW intent with the read grant does. */
    public static void grantRead(Uri uri) {
        ShadowUriGrantContextImpl.grantRead(uri);
    }

    /** The folder behind the document storage. */
    public static File documentsFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                FolderDocumentsProvider.ROOT_ID);
    }

    /** The picker's Uri of a file in that folder. */
    public static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY,
                FolderDocumentsProvider.ROOT_ID + "/" + name);
    }

    /** The folder picker's Uri of that folder. */
    public static Uri folderUri() {
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                FolderDocumentsProvider.ROOT_ID);
    }
}
