package com.cyvetix.pdfcompressor;

/**
 * One row of the file chooser: a PDF found in storage, or the header of the directory it is in.
 */
public class FileChooserItem
{
	private String mDirectoryPath;
	private String mFileDate;
	private String mFilename;
	private String mSize;
	private boolean mShowAsDirectory;

	public String getDirectoryPath()
	{
		return mDirectoryPath;
	}

	public String getFileDate()
	{
		return mFileDate;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getSize()
	{
		return mSize;
	}

	public boolean isShowAsDirectory()
	{
		return mShowAsDirectory;
	}

	public void setDirectoryPath(String directoryPath)
	{
		mDirectoryPath = directoryPath;
	}

	public void setFileDate(String fileDate)
	{
		mFileDate = fileDate;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}

	public void setSize(String size)
	{
		mSize = size;
	}

	public void setShowAsDirectory(boolean showAsDirectory)
	{
		mShowAsDirectory = showAsDirectory;
	}
}
