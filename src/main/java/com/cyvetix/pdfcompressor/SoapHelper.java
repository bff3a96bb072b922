package com.cyvetix.pdfcompressor;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Talks to the conversion server: requests are built with SOAPMessage and posted to the server
 * that the setting conversion_server names; answers are read from the SOAP body.
 */
public class SoapHelper
{
    private static final String TAG = "ConversionApp";
    private static final String NAMESPACE = "http://tempuri.org";
    private static final int TIMEOUT = 30 * 1000;

    private String mServer;

    public SoapHelper(Context context)
    {
        mServer = context.getString(R.string.conversion_server);
    }

    /**
     * The server that uploads go to; each FileItem keeps the one its task lives on.
     */
    public String getServer()
    {
        return mServer;
    }

    /**
     * Uploads a PDF for compression. Returns the server's task id, or null when the upload failed.
     */
    public String uploadFile(String filename, byte[] content, boolean fast)
    {
        SOAPMessage message = new SOAPMessage()
                .startEnvelope(NAMESPACE)
                .startElement("UploadFile")
                .addAttribute("fileName", TextUtils.htmlEncode(filename))
                .addAttribute("fileContent", Base64.encodeToString(content, Base64.NO_WRAP))
                .addAttribute("fast", String.valueOf(fast))
                .endElement()
                .endEnvelope();

        HashMap<String, String> answer = call(mServer, "UploadFile", message);
        return answer == null ? null : answer.get("TaskId");
    }

    /**
     * Tells the server the push token that conversion results are to be sent to. Returns whether
     * the server took it.
     */
    public boolean registerToken(String token)
    {
        SOAPMessage message = new SOAPMessage()
                .startEnvelope(NAMESPACE)
                .startElement("RegisterToken")
                .addAttribute("token", TextUtils.htmlEncode(token))
                .endElement()
                .endEnvelope();

        return call(mServer, "RegisterToken", message) != null;
    }

    /**
     * Null when the status can't be had; else [status], or [download url, status] once the
     * server has a result to download.
     */
    public ArrayList<String> getStatusTask(String taskId, String ip)
    {
        SOAPMessage message = new SOAPMessage()
                .startEnvelope(NAMESPACE)
                .startElement("GetStatusTask")
                .addAttribute("taskId", TextUtils.htmlEncode(taskId == null ? "" : taskId))
                .endElement()
                .endEnvelope();

        HashMap<String, String> answer = call(ip, "GetStatusTask", message);
        if (answer == null || answer.get("Status") == null)
            return null;

        ArrayList<String> result = new ArrayList<>();
        if (answer.get("DownloadUrl") != null)
            result.add(answer.get("DownloadUrl"));
        result.add(answer.get("Status"));
        return result;
    }

    /**
     * Saves what the url serves into the file. Returns false, and leaves no file, on failure.
     */
    public boolean downloadFile(String url, File destination)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try
            {
                copy(in, out);
            }
            finally
            {
                out.close();
                in.close();
            }
            return true;
        }
        catch (IOException e)
        {
            Crashlytics.logException(e);
            destination.delete();
            return false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Posts the request and returns the text of each element of the answer by its local name;
     * null when the server could not be reached or answered with a fault.
     */
    private HashMap<String, String> call(String server, String action, SOAPMessage message)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", NAMESPACE + "/" + action);

            OutputStream out = connection.getOutputStream();
            out.write(message.toString().getBytes("UTF-8"));
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            copy(in, body);
            in.close();
            return parseElements(body.toString("UTF-8"));
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    static HashMap<String, String> parseElements(String xml) throws Exception
    {
        HashMap<String, String> elements = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));

        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("Fault"))
                    return null;
                name = parser.getName();
            }
            else if (event == XmlPullParser.TEXT && name != null)
            {
                elements.put(name, parser.getText().trim());
            }
            else if (event == XmlPullParser.END_TAG)
            {
                name = null;
            }
        }
        return elements;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * The app's folder in the public Documents directory, made when missing. Null when external
     * storage is not mounted or the folder cannot be made.
     */
    public static File getDocumentsStorageDir(Context context)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                context.getString(R.string.app_name));
        if (!directory.isDirectory() && !directory.mkdirs())
            return null;

        return directory;
    }
}
