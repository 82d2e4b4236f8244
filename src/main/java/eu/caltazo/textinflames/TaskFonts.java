/*
 * Loads fonts off the UI thread. Each raw resource in GL.arFileIDs, starting at index
 * GL.arFonts.size(), is read as text, parsed as JSON into a new Font, passed to GL.readJson and
 * appended to GL.arFonts, and the list is then sorted with a Font comparator. Progress reaches
 * MainActivity.refreshData on the UI thread as a fraction of all file IDs, and both completion and
 * cancellation report 1.0.
 */
package eu.caltazo.textinflames;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;

import org.json.JSONObject;

final class TaskFonts extends AsyncTask<String, Float, Integer> {

	public TaskFonts()
	{
		
	}
	@Override
	protected void onPostExecute (Integer result)
	{
		MainActivity.mainActivity.refreshData(1.0f);
	}
	@Override
	protected void onProgressUpdate(Float... progress)
	{
		MainActivity.mainActivity.refreshData(progress[0]);
	}
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		MainActivity.mainActivity.refreshData(1.0f);
	}

	@Override
	final protected Integer doInBackground(String... params) 
	{
		try
		{
			// An empty list loads every file; otherwise at most 10 more are loaded. Example: with
			// 30 IDs and 12 fonts loaded, loading stops at index 22.
			int k = GL.arFonts.size(), mx = 0;
			if (k == 0)
				mx = GL.arFileIDs.length;
			else
				mx = Math.min(GL.arFileIDs.length, k+10);			
		    
			while ((k < mx) && !isCancelled())
		    {
				publishProgress((float)k/GL.arFileIDs.length);
				
				// read the font description from the raw resource
				InputStream is = MainActivity.mainActivity.getResources().openRawResource(GL.arFileIDs[k]);
				String line;
				StringBuilder text = new StringBuilder();
				// Lines are joined with their line breaks dropped before JSON parsing.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					while ((line = br.readLine()) != null) {
					    text.append(line);
					}
				}
				
				
				Font f = new Font();
				f.jFontsInfo = new JSONObject(text.toString());
				GL.readJson(f, f.windowsName, f.arLetters);
				GL.arFonts.add(f);
				
				publishProgress((float)(k+1)/GL.arFileIDs.length);
				k++;
		    }
		    
		    Collections.sort(GL.arFonts, new Font());
		} 
		catch (Exception e) 
		{
		    // Any failure ends the batch, skips the sort and still returns 1, so onPostExecute
		    // reports completion.
		    System.err.println(e.getLocalizedMessage());
		}		
		
		return 1;
	}
}
