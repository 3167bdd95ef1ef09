package picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user choose a file with the system's document picker and answers its caller with the
 * file's Uri (readable, persistable) and "used" = "1".
 */
public class FilePickerActivity extends Activity
{
	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This runs only on first creation. After recreation the system picker is already open and
		// its result still arrives here.
		if (savedInstanceState == null)
		{
			Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
					.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra("multi", false));
			startActivityForResult(pick, PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a single Uri in getData counts. A cancel or a result without one answers
		// RESULT_CANCELED.
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			Intent result = new Intent().setData(data.getData()).putExtra("used", "1")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			setResult(RESULT_OK, result);
		}
		else
			setResult(RESULT_CANCELED);
		// The activity finishes in every case, so it is never left on screen.
		finish();
	}
}
