/*
 * Static helpers for a PDF compressor's file lists, with no shared state between them. They build
 * job ids, format sizes and dates, sort and copy FileItem lists, and pick or check output names in
 * the documents directory that SoapHelper returns. They also turn status codes into display text
 * and check connectivity. findPDFs or findAllFiles gather FileChooserItem rows from a recursive
 * directory walk, which arrangeFileChooserItems then groups under directory header rows.
 * checkForMovedRenamedDeletedFiles marks items whose files have gone missing.
 */
package com.cyvetix.pdfcompressor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public class Utils 
{
	public static String getExtendedJobID () 
	{
		// A UUID string is always 36 characters, so the suffix is the first 18 characters of a
		// second UUID, giving 36 + 1 + 18 = 55 characters in all.
		return UUID.randomUUID().toString() + "-" + UUID.randomUUID().toString().substring( 0, UUID.randomUUID().toString().length() / 2);
    }
	
	/**
	 * Units are binary and integer division truncates, so 1536 gives "1 KB" and 5,000,000 gives "4
	 * MB" (4.77 rounded down); anything under 1024 is shown in bytes.
	 */
	public static String getReadableSize(long fileSize) 
	{		
		if (fileSize < 1024) 
		{ 
			return fileSize + " bytes"; 
		}
		else if( 1024 <= fileSize && fileSize < 1024*1024 )
		{
			return (fileSize/(1024)) + " KB";
		}
		else
		{
			return (fileSize/(1024*1024)) + " MB";
		}
		
    }
	
	public static String getReadableDate(Date date) 
	{
		// The pattern gives an unpadded day, the full month name and a four-digit year, using the
		// default locale; a new formatter is built on every call.
		SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy");
		return formatter.format(date);
    }
	
	public static void sortByDate(ArrayList<FileItem> filesList)
	{
			// Sorts the caller's list in place; the order comes entirely from FileItem's
			// comparator.
			Collections.sort(filesList, FileItem.FILEDATE_ORDER);
	}
	
	public static void sortByName(ArrayList<FileItem> filesList)
	{
			Collections.sort(filesList, FileItem.FILENAME_ORDER);
	}
	
	/**
	 * Returns filename unchanged when nothing in the documents directory has that name, and
	 * returns null when that directory is unavailable.
	 */
	public static String checkForNameCollision(String filename, Context context)
	{
		Crashlytics.log("Utils: checkForNameCollision().");
		
		boolean collision = false;
		int i = 1;
		String name = filename;
		// filename must contain a dot, or substring receives -1 and throws; the stem always comes
		// from the original name, so suffixes never nest.
		String filenameWithoutExt = filename.substring(0, filename.lastIndexOf('.'));
		File directory = SoapHelper.getDocumentsStorageDir(context.getApplicationContext());
		
		if( directory == null )
			return null;
		
		File[] files = directory.listFiles();
		ArrayList<String> filenames = new ArrayList<String>();
		
		// An empty or unlistable directory leaves filenames empty, so the loop below ends on its
		// first pass.
		if(files != null && files.length != 0)
		{
			for( int j = 0; j < files.length; j++ )
			{
				filenames.add(files[j].getName());
			}
		}
		
		// Keep appending "(n)" until the name no longer matches an existing file
		while( collision == false )
		{
			boolean conflict =  false;
			for( int j = 0; j < filenames.size(); j++ )
			{
				if(filename.equals(filenames.get(j)))
				{
					name = filenameWithoutExt + "(" + i + ").pdf";
					filename = name;
					++i;
					conflict = true;
					
				}
			}
						
			if( conflict == false ) collision = true;
		}
		
		return name;
	}
	
	public static boolean checkIfFilenameExists(String filenameWithoutExt, Context context)
	{
		
		// toUpperCase binds only to the literal, giving the name plus ".PDF"; the name part itself
		// is matched case-sensitively.
		String filenameExtUpper = filenameWithoutExt+".pdf".toUpperCase();
		String filenameExtLower = filenameWithoutExt+".pdf";
		
		File directory = SoapHelper.getDocumentsStorageDir(context.getApplicationContext());
		
		if( directory == null )
			return false;
		
		File[] files = directory.listFiles();
		
		if(files != null)
		{
			for( int j = 0; j < files.length; j++ )
			{
				// Names are compared exactly, so a mixed-case extension such as ".Pdf" does not
				// count as a match.
				if(filenameExtLower.equals(files[j].getName()) || filenameExtUpper.equals(files[j].getName()) )
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static String getStringStatus(int status, Context c)
	{
		
		Context context = c.getApplicationContext();
		if( context == null )
			return "";
		
		// READY returns fixed English text rather than a string resource; an unknown status, or a
		// missing application context, gives an empty string.
		switch(status)
		{
			case FileItem.UPLOADING:
					return context.getString(R.string.file_is_uploading);
				
			case FileItem.CONVERTING:
				return context.getString(R.string.file_is_converting);
				
			case FileItem.DOWNLOADING:
				return context.getString(R.string.file_is_downloading);
				
			case FileItem.READY:
				return "Ready";
				
			case FileItem.FAILED:
				return context.getString(R.string.conversion_failed_c);
				
			case FileItem.NOT_FOUND:
				return context.getString(R.string.file_not_found);
				
			case FileItem.CANCELED:
				return context.getString(R.string.conversion_cancelled);
				
			case FileItem.UPLOAD_FAILED:
				return context.getString(R.string.upload_failed);
				
			case FileItem.DOWNLOAD_FAILED:
				return context.getString(R.string.download_failed_c);
				
			case FileItem.ALREADY_COMPRESSED:
				return context.getString( R.string.already_compressed );
			default:
				return "";
		}
	}
	
	public static boolean isNetworkAvailableAndConnected(Context c) {
		
		Context context = c.getApplicationContext();
		if( context == null )
			return false;
		
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    if( cm == null )
	    	return false;
	    
	    // getActiveNetworkInfo is null when there is no default network, so the result is true
	    // only when one exists and reports itself connected.
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    boolean isNetworkAvailable = activeNetworkInfo != null;
	    boolean isNetworkConnected = isNetworkAvailable && activeNetworkInfo.isConnected();

	    return isNetworkConnected;
	}
	
	public static FileItem findFileItemByJobIdInArray( String jobIdToFind, ArrayList<FileItem> filesList ) 
	{
		// Returns the first item whose job id matches; every item checked needs a non-null job id,
		// since equals is called on it.
		if( jobIdToFind == null || filesList == null || filesList.size() <= 0 )
			return null;
		
		for( int i = 0; i < filesList.size(); i++ )
		{
			if( filesList.get(i).getJobID().equals(jobIdToFind) )
			{
				return filesList.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Membership is decided by job id, not by object identity; neither argument may be null.
	 */
	public static boolean isFileItemInArray(ArrayList<FileItem> filesList, FileItem itemToFind)
	{
		boolean answer = false;
		for( int i = 0; i < filesList.size(); i++ )
		{
			if( filesList.get(i).getJobID().equals(itemToFind.getJobID()) )
			{
				answer = true;
				break;
			}
		}
		
		return answer;
	}
	
	/**
	 * Returns null, not an empty list, when srcArray is null or empty; each element becomes a new
	 * FileItem filled by copyFileItem.
	 */
	public static ArrayList<FileItem> copyFileItemArray( ArrayList<FileItem> srcArray ) 
	{
		ArrayList<FileItem> newArray = null;
		
		if( srcArray != null && srcArray.size() > 0 )
		{
			newArray = new ArrayList<FileItem>();
			for( int i = 0; i < srcArray.size(); i++ )
			{
				FileItem newFileItem = new FileItem();
				copyFileItem(srcArray.get(i), newFileItem);
				newArray.add(newFileItem);
			}
		}
		return newArray;
	}
	
	/**
	 * Exactly the fifteen fields set below are carried over; anything else on FileItem keeps the
	 * new object's default.
	 */
	public static void copyFileItem(FileItem src, FileItem dst)
	{
		if( src != null && dst != null )
		{
			dst.setFileStatus(src.getFileStatus());
			dst.setUrl(src.getUrl());
			dst.setConversionStatus(src.getConversionStatus());
			dst.setFileUri(src.getFileUri());
			dst.setFileDate(src.getFileDate());
			dst.setFileSize(src.getFileSize());
			dst.setJobID(src.getJobID());
			dst.setFilename(src.getFilename());
			dst.setDateInMillis(src.getDateInMillis());
			dst.setUploadStartedAt(src.getUploadStartedAt());
			dst.setConversionStartedAt(src.getConversionStartedAt());
			dst.setDownloadStartedAt(src.getDownloadStartedAt());
			dst.setMimeType(src.getMimeType());
			dst.setInputExtension(src.getInputExtension());
			dst.setFilenameNew(src.getFilenameNew());
		}
	}
	
	/**
	 * Walks the tree depth-first, appending to the caller's list and returning that same list. A
	 * subdirectory's files are added at the point where the subdirectory appears in the listing,
	 * which falls between its parent's own files. Only names ending in ".pdf" or ".PDF" match.
	 */
	public static ArrayList<FileChooserItem> findPDFs(File dir, ArrayList<FileChooserItem> fileList) 
	{
		String fileExtensionUppercase = ".pdf".toUpperCase();
		String fileExtensionTypeLowercase = ".pdf";
	    File listFile[] = dir.listFiles();
	    if (listFile != null) 
	    {
	        for (int i = 0; i < listFile.length; i++) 
	        {
	            if (listFile[i].isDirectory()) 
	            {
	                findPDFs(listFile[i], fileList);
	            } 
	            else 
	            {
	            	if (listFile[i].getName().endsWith(fileExtensionTypeLowercase) || listFile[i].getName().endsWith(fileExtensionUppercase))
	            	{
	                    fileList.add(newFileChooserItem(dir, listFile[i]));
	            	}
	            		
	            }
	        }
	    }
	    
	    return fileList;
	    
	}
	
	/**
	 * Every file whose name has an extension, for the all-conversions scan; in the same order
	 * as findPDFs.
	 */
	public static ArrayList<FileChooserItem> findAllFiles(File dir, ArrayList<FileChooserItem> fileList)
	{
		File listFile[] = dir.listFiles();
		if (listFile != null)
		{
			for (int i = 0; i < listFile.length; i++)
			{
				if (listFile[i].isDirectory())
				{
					findAllFiles(listFile[i], fileList);
				}
				else if (listFile[i].getName().contains("."))
				{
					fileList.add(newFileChooserItem(dir, listFile[i]));
				}
			}
		}

		return fileList;
	}

	private static FileChooserItem newFileChooserItem(File dir, File file)
	{
		FileChooserItem fileChooserItem = new FileChooserItem();
		// The row records the parent directory rather than the file's full path, together with
		// display-ready date and size strings.
		fileChooserItem.setDirectoryPath(dir.toString());
		fileChooserItem.setFileDate(getReadableDate(new Date(file.lastModified())));
		fileChooserItem.setFilename(file.getName());
		fileChooserItem.setSize(getReadableSize(file.length()));
		return fileChooserItem;
	}

	/**
	 * Does nothing if either argument is null.
	 */
	public static void copyFileChooserItem(FileChooserItem src, FileChooserItem dst)
	{
		if( src != null && dst != null )
		{
			dst.setDirectoryPath(src.getDirectoryPath());
			dst.setFileDate(src.getFileDate());
			dst.setFilename(src.getFilename());
			dst.setSize(src.getSize());
			dst.setShowAsDirectory(src.isShowAsDirectory());
		}
	}

	/**
	 * Appends a copy of each item of srcArray to dstArray; a null srcArray appends nothing.
	 */
	public static void copyFileChooserItems(ArrayList<FileChooserItem> srcArray, ArrayList<FileChooserItem> dstArray)
	{
		if( srcArray != null )
		{
			for( int i = 0; i < srcArray.size(); i++ )
			{
				FileChooserItem newItem = new FileChooserItem();
				copyFileChooserItem(srcArray.get(i), newItem);
				dstArray.add(newItem);
			}
		}
	}

	/**
	 * The icon of the file chooser's row for a file extension, whatever its case.
	 */
	public static int getIconForExtension(String extension)
	{
		// A null extension throws here; "PDF", "pdf" and "Pdf" all map to the PDF icon.
		if( extension.equalsIgnoreCase("pdf") )
			return R.drawable.file_pdf;

		return R.drawable.file_other;
	}

	public static ArrayList<FileChooserItem> arrangeFileChooserItems( ArrayList<FileChooserItem> arraylist )
	{
		ArrayList<FileChooserItem> list = new ArrayList<FileChooserItem>();
		
		// Returns null rather than an empty list when there is nothing to arrange.
		if( arraylist == null || arraylist.size() == 0  )
		{
			return null;
		}
		
		
		String path = arraylist.get(0).getDirectoryPath();
		// The header row copies the first file's date and name but no size, and is flagged to show
		// as a directory.
		FileChooserItem dirItem = new FileChooserItem();
		dirItem.setShowAsDirectory(true);
		dirItem.setDirectoryPath(arraylist.get(0).getDirectoryPath());
		path = arraylist.get(0).getDirectoryPath();
		dirItem.setFileDate(arraylist.get(0).getFileDate());
		dirItem.setFilename(arraylist.get(0).getFilename());
		list.add(dirItem);	
		
		FileChooserItem fileItem = new FileChooserItem();
		fileItem.setShowAsDirectory(false);
		fileItem.setDirectoryPath(arraylist.get(0).getDirectoryPath());
		path = arraylist.get(0).getDirectoryPath();
		fileItem.setFileDate(arraylist.get(0).getFileDate());
		fileItem.setFilename(arraylist.get(0).getFilename());
		fileItem.setSize(arraylist.get(0).getSize());
		list.add(fileItem);
		
		// Insert a directory header item whenever the directory changes
		for( int i = 1; i < arraylist.size(); i++ )
		{
			// A header is added whenever the directory differs from the previous row's, so [A/x,
			// A/y, B/z] becomes [hdr A, x, y, hdr B, z]. If a directory's files are split by a
			// subdirectory's files, that directory gets a header each time it reappears.
			if( !path.equals(arraylist.get(i).getDirectoryPath()) )
			{
				dirItem = new FileChooserItem();
				dirItem.setShowAsDirectory(true);
				dirItem.setDirectoryPath(arraylist.get(i).getDirectoryPath());
				path = arraylist.get(i).getDirectoryPath();
				dirItem.setFileDate(arraylist.get(i).getFileDate());
				dirItem.setFilename(arraylist.get(i).getFilename());
				list.add(dirItem);
			}
			
				fileItem = new FileChooserItem();
				fileItem.setShowAsDirectory(false);
				fileItem.setDirectoryPath(arraylist.get(i).getDirectoryPath());
				path = arraylist.get(i).getDirectoryPath();
				fileItem.setFileDate(arraylist.get(i).getFileDate());
				fileItem.setFilename(arraylist.get(i).getFilename());
				fileItem.setSize(arraylist.get(i).getSize());
				list.add(fileItem);
		}
		
		return list;
	}
	
	public static boolean checkForMovedRenamedDeletedFiles(ArrayList<FileItem> items)
	{
		boolean isChanged = false;
		
		if( items == null )
			return false;
		
		
		// Items are changed in place; the result is true if any status was set during this call.
		for( int i = 0; i < items.size(); i++ )
		{
			if( items.get(i).getFileUri() != null )
			{
				File tempFile = new File( items.get(i).getFileUri() ); 
				// Only READY items are checked on disk; isFile is false both for a missing path
				// and for a directory.
				if( items.get(i).getFileStatus() == FileItem.READY )
				{
					if( tempFile.isFile() == false )
					{
						items.get(i).setFileStatus(FileItem.NOT_FOUND);
						isChanged = true;			
					}	
				}	
			}
			else
			{
				// An item with no URI is marked NOT_FOUND whatever its status, so such items make
				// every later call return true as well.
				items.get(i).setFileStatus(FileItem.NOT_FOUND);
				isChanged = true;	
			}
		}
		
		return isChanged;
	}
	
}
