/*
 * Uploads an avatar for one account, then signs in as another and downloads the first account's
 * picture by login. A small red JPEG is written to the app's files directory, so uploadAvatar has
 * a real file to send. The fake provider keeps the uploaded bytes on the account. They are
 * compared with the file and with what fetchFullSize stores under AVATAR_DIR.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.api.ProviderApi;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeatureTestSupport;
import unique.packagename.features.avatar.AvatarManager;

/** Job 28: the own avatar goes up to the server and another account downloads it. */
public class AvatarTest extends FeatureTestSupport {

    @Test
    public void uploadedAvatarIsDownloadedByAnotherAccount() throws Exception {
        ProviderApi.Account anna = signIn(null, "anna28");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avatar.jpg");
        // A 16 by 16 bitmap keeps the file small; only its bytes are compared, not the picture.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        out.close();

        // The returned key has to be more than three characters long.
        String key = AvatarManager.uploadAvatar(photo.getPath());
        assertTrue("key " + key, key.length() > 3);
        assertArrayEquals(readAll(photo), anna.avatar);
        // The upload is the "set" mode of avatar.ashx.
        assertEquals("set", api.lastRequest("/avatar.ashx").param("m"));

        // another account on this phone sees anna's picture
        signIn(null, "bob28");
        File stored = new File(AvatarManager.AVATAR_DIR + anna.login + ".jpg");
        // Deleting any stored copy first means the file read below can only come from this
        // download.
        stored.delete();
        // fetchFullSize returns a status code: 200 for the login with an avatar, 404 below for one
        // the provider does not know.
        assertEquals(200, VippieApplication.getSipManager().getAvatarManager().fetchFullSize(anna.login));
        assertArrayEquals(anna.avatar, readAll(stored));
        assertEquals(anna.login, api.lastRequest("/avatar.ashx").param("u"));
        // The unknown login still yields a status instead of an exception.
        assertEquals(404, VippieApplication.getSipManager().getAvatarManager().fetchFullSize("nobody28"));
    }

    private static byte[] readAll(File file) throws Exception {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The file length is cast to int, which holds for these small images.
        byte[] data = new byte[(int) f.length()];
        f.readFully(data);
        f.close();
        return data;
    }
}
