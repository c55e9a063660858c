package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the photo editor SDK's editor activity (the SDK is not served): it edits nothing, and
 * hands back the picture it was given (the intent's data) as a new file beside it, unedited, in the
 * result's data; a picture it cannot read ends the editor as cancelled.
 */
public class PhotoEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri picture = getIntent().getData();
        File original = new File(picture.getPath());
        File edited = new File(original.getParentFile(), System.currentTimeMillis() + "_" + original.getName());
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            Files.copy(in, edited.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
