/*
 * Holds the state of one file as it goes through upload, server-side conversion and download: its
 * names, server identifiers, MIME type, size, a status code and the start time of each stage. A
 * new item records the current time twice, once in milliseconds and once as formatted text, and
 * starts with an empty job ID. Other code moves the item forward by setting its status to one of
 * the integer constants at the bottom and by recording start times. The two comparators sort lists
 * of items by name or by creation time.
 */
package com.cyvetix.pdfcompressor;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class FileItem implements Comparable<FileItem>
{
	private String mFilename;
	private String mFilenameNew;
	private String mIP;
	private String mUrl;
	/**
	 * Starts as an empty string in the constructor, so getJobID returns non-null unless setJobID
	 * is given null.
	 */
	private String mJobID;
	private String mConversionStatus;
	private String mMimeType;
	private String mFileDate;
	private String mFileUri;
	private String mTaskId;
	private String mDocumentId;
	private long mFileSize;
	/**
	 * Holds one of the constants UPLOADING through ALREADY_COMPRESSED (1 to 10), and is 0 until
	 * setFileStatus is first called.
	 */
	private int mFileStatus;
	/**
	 * Sort key for FILEDATE_ORDER, set to the creation time by the constructor.
	 */
	private long mDateInMillis;
	private MainActivity.RecyclerViewHolder mHolder;
	private long mUploadStartedAt;
	/**
	 * The messaging service subtracts this from the push arrival time to log conversion duration,
	 * so it must be set beforehand or the logged span counts from 0.
	 */
	private long mConversionStartedAt;
	private long mDownloadStartedAt;

	/**
	 * Sorts by filename without regard to case, in descending order.
	 */
	public static final Comparator<FileItem> FILENAME_ORDER = new Comparator<FileItem>()
	{
		public int compare(FileItem one, FileItem other)
		{
			// The arguments are swapped (other before one), so "b.pdf" sorts ahead of "A.pdf".
			// Both filenames must be set, because a null name throws NullPointerException.
			return other.getFilename().compareToIgnoreCase(one.getFilename());
		}
	};

	/**
	 * Sorts oldest first by mDateInMillis.
	 */
	static final Comparator<FileItem> FILEDATE_ORDER = new Comparator<FileItem>()
	{
		public int compare(FileItem one, FileItem other)
		{
			// For 1000 against 2000 the result is negative, so the earlier item comes first.
			return Long.valueOf(one.getDateInMillis()).compareTo(other.getDateInMillis());
		}
	};



	public FileItem()
	{
		// The pattern gives the day without a leading zero, the full month name in the default
		// locale and a four-digit year.
		SimpleDateFormat formater = new SimpleDateFormat("d MMMM yyyy");
		Date date = new Date();
		mDateInMillis = System.currentTimeMillis();
		mFileDate = formater.format(date);
		mJobID = "";
	}

	@Override
	public int compareTo(FileItem o)
	{
		return 0;
	}

	public long getConversionStartedAt()
	{
		return mConversionStartedAt;
	}

	public String getConversionStatus()
	{
		return mConversionStatus;
	}

	public long getDateInMillis()
	{
		return mDateInMillis;
	}

	public String getDocumentId()
	{
		return mDocumentId;
	}

	public long getDownloadStartedAt()
	{
		return mDownloadStartedAt;
	}

	public String getFileDate()
	{
		return mFileDate;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public int getFileStatus()
	{
		return mFileStatus;
	}

	public String getFileUri()
	{
		return mFileUri;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getFilenameNew()
	{
		return mFilenameNew;
	}

	public String getIP()
	{
		return mIP;
	}

	private String inputExtension;

	public String getInputExtension()
	{
		return inputExtension;
	}

	public String getJobID()
	{
		return mJobID;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public String getTaskId()
	{
		return mTaskId;
	}

	public long getUploadStartedAt()
	{
		return mUploadStartedAt;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public MainActivity.RecyclerViewHolder getmHolder()
	{
		return mHolder;
	}

	public void setConversionStartedAt(long conversionStartedAt)
	{
		mConversionStartedAt = conversionStartedAt;
	}

	public void setConversionStatus(String conversionStatus)
	{
		mConversionStatus = conversionStatus;
	}

	public void setDateInMillis(long dateInMillis)
	{
		mDateInMillis = dateInMillis;
	}

	public void setDocumentId(String docId)
	{
		mDocumentId = docId;
	}

	public void setDownloadStartedAt(long downloadStartedAt)
	{
		mDownloadStartedAt = downloadStartedAt;
	}

	public void setFileDate(String fileDate)
	{
		this.mFileDate = fileDate;
	}

	public void setFileSize(long fileSize)
	{
		this.mFileSize = fileSize;
	}

	public void setFileStatus(int fileStatus)
	{
		this.mFileStatus = fileStatus;
	}

	public void setFileUri(String fileUri)
	{
		mFileUri = fileUri;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}

	public void setFilenameNew(String filenameNew)
	{
		mFilenameNew = filenameNew;
	}

	public void setIP(String ip)
	{
		mIP = ip;
	}

	public void setInputExtension(String inputExtension)
	{
		this.inputExtension = inputExtension;
	}

	public void setJobID(String jobID)
	{
		mJobID = jobID;
	}

	public void setMimeType(String mimeType)
	{
		mMimeType = mimeType;
	}

	public void setTaskId(String taskId)
	{
		mTaskId = taskId;
	}

	public void setUploadStartedAt(long uploadStartedAt)
	{
		mUploadStartedAt = uploadStartedAt;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setmHolder(MainActivity.RecyclerViewHolder holder)
	{
		mHolder = holder;
	}

	/**
	 * Status codes stored through setFileStatus; no two constants share a value.
	 */
	public static final int UPLOADING = 1;
	public static final int CONVERTING = 2;
	public static final int DOWNLOADING = 3;
	public static final int READY = 4;
	public static final int FAILED = 5;
	public static final int NOT_FOUND = 6;
	public static final int CANCELED = 7;
	public static final int UPLOAD_FAILED = 8;
	public static final int DOWNLOAD_FAILED = 9;
	public static final int ALREADY_COMPRESSED = 10;
}
