/*
 * Keeps a set of strings persisted in a private app file, read once by the constructor and
 * rewritten in full after each Add or Remove. The static context must be set before any table is
 * constructed, because Load and Save use it. Base keys join the show and episode titles with a
 * newline; subclasses may override the lookups with their own format.
 */
package com.elrotix;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MarkTable {

	public static Context context;
	private String filename;
	/**
	 * Package-private so subclasses in this package can iterate the entries directly.
	 */
	Set<String>set;
	
	public MarkTable(String filename)
	{
		this.filename = filename;
		set = Load();
	}
	public boolean Contains(String str)
	{
		return set.contains(str);
	}
	
	public int getCount()
	{
		return set.size();
	}
	
	public boolean Contains(String showTitle, String episodeTitle)
	{
		// The key must match exactly, e.g. 'Show A' and 'Pilot' look up 'Show A\nPilot'.
		return set.contains(showTitle+"\n"+episodeTitle);
	}
	
	/**
	 * Deletes the file instead of saving an empty set, so a later Load finds no file and starts
	 * empty.
	 */
	public void Clear()
	{
		// clear the list
		set.clear();
		
		// and delete the stored file
		context.deleteFile(filename);
	}
	
	public void Add(String showTitle, String episodeTitle)
	{
		Add(showTitle+"\n"+episodeTitle);
	}

	public void Add(String str)
	{
		set.add( str );
		Save();
	}

	public void Remove(String showTitle, String episodeTitle)
	{
		Remove(showTitle+"\n"+episodeTitle);
		Save();
	}

	public void Remove(String str)
	{
		set.remove( str );
		Save();
	}
	
	public void Dump()
	{
		System.out.println("filename:"+filename+" size:"+set.size());
		
		int i = 0;
		for (String line : set)
		{
			i++;
			System.out.println(i+") "+line);
		}
		
	}

	public Iterator<String> getIterator()
	{
		return set.iterator();
	}

	void Save()
	{
		// save the stringSet itself
		try
		{
			// MODE_PRIVATE replaces any existing file, so the whole set is written each time. A
			// failure is only printed, and the in-memory set keeps the change.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(set);
			oos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Loads the stored set, or returns an empty one if there is none or it can't be read.
	 */
	@SuppressWarnings("unchecked")
	private Set<String> Load()
	{
		try
		{
			boolean exists = context.getFileStreamPath(filename).exists();
			
			if ( !exists )
				return new HashSet<String>();
			
			else
			{
				FileInputStream fis = context.openFileInput(filename);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// A null result skips the return and falls through to the empty set at the end.
				Set<String> set = (Set<String>)ois.readObject();
				ois.close();
				if (set != null)
					return set;
			}
		}
		catch (Exception e)
		{	
			System.out.println("failed to load "+filename+", generating new version");
			e.printStackTrace();
		}

		// return empty one
		return new HashSet<String>();
	}

}
