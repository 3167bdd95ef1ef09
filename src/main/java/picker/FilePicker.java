package picker;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the file picker screen for a result: the chosen file comes back as its Uri (intent data)
 * with the extra "used" = "1", or as a list of paths in the extra "paths".
 */
public class FilePicker
{
	private Activity activity;
	private int requestCode;
	private boolean multiSelect;
	private String startPath;

	public FilePicker setActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}

	public FilePicker setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
		return this;
	}

	public FilePicker setMultiSelect(boolean multiSelect)
	{
		this.multiSelect = multiSelect;
		return this;
	}

	public FilePicker setStartPath(String startPath)
	{
		this.startPath = startPath;
		return this;
	}

	public void show()
	{
		// setActivity must come first. The result reaches the activity's onActivityResult with
		// requestCode, which is 0 unless set.
		activity.startActivityForResult(new Intent(activity, FilePickerActivity.class)
				.putExtra("multi", multiSelect).putExtra("start_path", startPath), requestCode);
	}
}
