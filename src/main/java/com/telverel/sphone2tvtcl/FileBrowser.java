package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and the files of the "type" extra (PtG, Photo, Media) under the "folder" extra;
 * a tap on a folder enters it, ".." goes up, a tap on a file returns its "path" with RESULT_OK.
 */
public class FileBrowser extends ListActivity
{
	private final ArrayList<File> m_Files = new ArrayList<File>();
	private ArrayAdapter<String> m_Adapter;
	private String[] m_szExts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v("AWSENDER", "FileBrowser:: onCreate()");
		super.onCreate(savedInstanceState);
		Global.m_FileBrowserContext = this;

		Bundle extras = getIntent().getExtras();
		m_szExts = Extensions(extras.getString("type"));

		m_Adapter = new ArrayAdapter<String>(this, R.layout.file_row, R.id.text);
		setListAdapter(m_Adapter);

		Show(new File(extras.getString("folder")).getAbsoluteFile());
	}

	/** Opens the browser on /sdcard for files of the type; the path comes back to onActivityResult. */
	static void Open(Activity activity, String szType)
	{
		Intent intent = new Intent(activity, FileBrowser.class);
		intent.putExtra("type", szType);
		intent.putExtra("folder", "/sdcard");
		activity.startActivityForResult(intent, 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File f = m_Files.get(position);
		if (f.isDirectory())
		{
			Show(f);
			return;
		}
		Log.v("AWSENDER", "FileBrowser:: picked " + f.getPath());
		Intent data = new Intent();
		data.putExtra("path", f.getPath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		Log.v("AWSENDER", "FileBrowser:: onDestroy()");
		Global.m_FileBrowserContext = null;
		super.onDestroy();
	}

	private static String[] Extensions(String szType)
	{
		switch (szType)
		{
		case "PtG": return new String[] { ".ptg", ".ptg2" };
		case "Photo": return new String[] { ".jpg", ".jpeg", ".png", ".bmp", ".gif" };
		case "Media": return new String[] { ".mp4", ".3gp", ".avi", ".mkv", ".ts", ".mpg" };
		default: return new String[0];
		}
	}

	/** Lists the folder: "..", then its folders, then its files of the type. */
	private void Show(File folder)
	{
		setTitle(folder.getPath());
		m_Files.clear();
		m_Adapter.clear();
		if (folder.getParentFile() != null)
		{
			m_Files.add(folder.getParentFile());
			m_Adapter.add("..");
		}
		File[] list = folder.listFiles();
		if (list == null)
			list = new File[0];
		Arrays.sort(list);
		for (File f : list)
		{
			if (f.isDirectory())
			{
				m_Files.add(f);
				m_Adapter.add(f.getName() + "/");
			}
		}
		for (File f : list)
		{
			if (f.isFile() && IsOfType(f.getName()))
			{
				m_Files.add(f);
				m_Adapter.add(f.getName());
			}
		}
	}

	private boolean IsOfType(String szName)
	{
		for (String szExt : m_szExts)
			if (szName.toLowerCase().endsWith(szExt))
				return true;
		return false;
	}
}
