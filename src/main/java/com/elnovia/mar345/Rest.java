/*
 * Sends HTTP commands to a detector control server on a background thread and feeds the replies
 * into the shared Mar345status state. The connection settings, the token and the
 * connected/authorized/paused flags are static, so every task instance shares them. doInBackground
 * passes its first argument, a URL path, to sendcmd. sendcmd picks the HTTP method and headers
 * from substrings of the URL, then either decodes a JPEG reply into a saved bitmap or reads the
 * reply as text lines. Text lines are checked for authentication tokens first, and the other lines
 * go to parseLine, which splits them into words and maps keyword/value pairs onto Mar345status
 * setters.
 */
package com.elnovia.mar345;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// class               Rest
// description         middleware REST client for
//                     async HTTP commands for webserver
public class 
Rest extends AsyncTask<String, String, String> 
{
  /**
   * Receives progress on the UI thread; it must be assigned before any progress is published,
   * because onProgressUpdate calls it without a null check.
   */
  public AsyncResponse delegate = null;
  /**
   * Set true only by sendcmd after an HTTP 200 reply; while it is false, doInBackground returns
   * null without sending anything.
   */
  private static boolean connected = false;
  /**
   * Gates every URL containing "cmd/", "json" or "img" in sendcmd; it is set by a successful login
   * reply, by setToken or by setAuth.
   */
  private static boolean authorized = false;
  /**
   * While true, sendcmd drops any URL containing "stat" and reports success; setDisconnected turns
   * it on.
   */
  private static boolean paused = false;
  private static String  host = "localhost";
  private static String  user = "mar345";
  private static String  pw = "mar345";
  /**
   * An empty token means no Token header is sent and the logged curl line shows no header.
   */
  private static String  token = "";
  private static int     port = 8888;
  private static String  errstr = "";
  private static String  LOGITAG = "REST";
  /**
   * Regex that splits on runs of spaces, so "TASK   3" gives two words; a leading space gives an
   * empty first word.
   */
  private static String  delims = "[ ]+";
  /**
   * Number for the next saved JPEG name; it wraps from 9999 back to 1.
   */
  private static int     imgctr = 1;

  Rest()
  {
  }

  /**
   * Runs on the worker thread. It returns null when disconnected or when sendcmd throws, and
   * otherwise an empty string; sendcmd's integer code is not passed on.
   */
  protected String doInBackground(String... args) 
  {
   if(!connected)
   {
     return null;
   }
   String resp = "";

   // args[0] is url to send REST command to 
   try
   {
     sendcmd(args[0]);
   }
   catch(Exception e)
   {
     e.printStackTrace();
     resp = null;
   }
   return resp;
  }

  protected void onProgressUpdate(String... progress) 
  {
      // called on ui thread
      delegate.restProgress(progress); 
  }

  /**
   * Also sets paused, so status polls stay suppressed until setPaused(false) is called.
   */
  public static void setDisconnected()
  {
   connected=false; 
   authorized = false;
   paused=true; 
  }

  public static void setPaused(boolean f)
  {
   paused=f;
  }

  public static void setAuth(boolean f)
  {
   authorized=f;
  }

  public static void setError(String str)
  {
   errstr=str;
  }

  public static void setHost(String str)
  {
   host=str;
  }

  public static void setPort(int i)
  {
   port=i;
  }

  public static void setUser(String str)
  {
   user=str;
  }

  public static void setPass(String str)
  {
   pw=str;
  }

  /**
   * Storing a token also marks the client authorized, which opens the gated cmd/, json and img
   * URLs in sendcmd.
   */
  public static void setToken(String str)
  {
   token=str;
   authorized=true;
  }

  public static boolean isAuthorized()
  {
   return(authorized);
  }

  public static boolean isPaused()
  {
   return(paused);
  }

  public static boolean isConnected()
  {
   return(connected);
  }

  public static String getUser()
  {
    return(user);
  }

  public static String getPass()
  {
    return(pw);
  }

  public static int getPort()
  {
    return(port);
  }

  public static String getHost()
  {
    return(host);
  }

  public static String getError()
  {
    return(errstr);
  }

  public static String getToken()
  {
    return(token);
  }

  /**
   * Only a fully mounted state counts, so a read-only mount returns false here but true in
   * isExternalStorageReadable.
   */
  public boolean isExternalStorageWritable() 
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) 
    {
        return true;
    }
    return false;
  }

  /* Checks if external storage is available to at least read */
  public boolean isExternalStorageReadable() 
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
    {
        return true;
    }
    return false;
  }

  /**
   * Writes to app-private storage under one fixed name, so each call overwrites the previous file;
   * the name is returned even if the write failed.
   */
  public String writeFileToInternalStorage(Bitmap bitmap)
  {
    FileOutputStream stream = null;
    Context context = Mar345status.getContext();
    String filename = "xtal_001.jpg";
    try {
        stream = context.openFileOutput(filename, context.MODE_PRIVATE);
        // Writing the bitmap to the output stream
        int quality = 60;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        stream.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
    return(filename);
  }

  /**
   * mkdirs also returns false when the directory already exists, so the error is logged in that
   * case too; the File is returned either way.
   */
  public File getPublicAlbumStorageDir(String albumName) 
  {
    // Get the directory for the user's public pictures directory. 
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    if (!file.mkdirs()) 
    {
        Log.e(LOGITAG, "Directory not created");
    }
    Log.i(LOGITAG, "File in public album: "+file.getAbsolutePath());
    return file;
  }

  private void writeFileToExternalStorage(Bitmap bitmap)
  {
  }
  

// routine             sendcmd
// description         send HTTP command
// returns             0 on success, negative value on error
// parameters          path or file in URL
  public static int sendcmd(String cmd) throws Exception
  { 
   HttpURLConnection conn = null;
   String h = getHost();
   String t = getToken();
   String up = getUser()+":"+getPass();
   String urlstr = String.format("http://%s:%s/%s", h, getPort(), cmd);
   int rCode = 0;
   if(paused && urlstr.contains("stat"))
   {
     return(0);
   }
   // The logged curl line never includes the password and masks the token.
   if(urlstr.contains("auth/basic"))
     Log.i(LOGITAG, "Request: curl -u "+getUser()+" "+urlstr);
   else if(t.length() > 0)
     Log.i(LOGITAG, "Request: curl -H 'Token: ***' "+urlstr);
   else
     Log.i(LOGITAG, "Request: curl "+urlstr);

   // Unauthorized clients can still send paths free of "cmd/", "json" and "img", which lets
   // auth/basic through to log in; anything else returns -99 below.
   if(authorized || (!urlstr.contains("cmd/") && !urlstr.contains("json")
         && !urlstr.contains("img")))
   {
    URL url = null;
    try 
    {
      url = new URL(urlstr);
    }
    catch(Exception e)
    {
      setError("Malformed URL "+urlstr);
      Log.d(LOGITAG, "ERROR: Malformed URL");
      return(-1);
    }

    try
    {
      conn = (HttpURLConnection) url.openConnection();
    }
    catch(Exception e)
    {
      setError("Cannot open URL "+urlstr);
      Log.d(LOGITAG, "ERROR: Cannot open URL");
      connected=false;
      return(-2);
    }
    try
    {
      // show/xxxx is tested first, so a URL that also contains "json" is still sent as PUT.
      if(urlstr.contains("show/xxxx"))
      {
        conn.setRequestMethod("PUT");
      }
      // For sending JSON via HTTP POST methods
      else if(urlstr.contains("json"))
      {
        conn.setRequestMethod("POST");
      }
      else
        conn.setRequestMethod("GET");
    }
    catch (ProtocolException e) 
    {
      setError("Unsupported protocol for URL "+urlstr);
      Log.d(LOGITAG, "ERROR: "+errstr);
      return(-3);
    }

    if(t.length() > 0)
      conn.setRequestProperty("Token", t);

    // Credentials are sent as base64 of user:pass without line breaks, and only login requests get
    // the 100-second connect timeout.
    if(urlstr.contains("auth/basic"))
    {
      Log.d(LOGITAG, "User: "+getUser());
      conn.setRequestProperty("Authorization", "Basic " +
              Base64.encodeToString(up.getBytes(),Base64.NO_WRAP));
      conn.setConnectTimeout(100000);
    }
    else if(urlstr.contains("json"))
    {
      // The body must be written before getResponseCode, because the request is completed when the
      // response is first read; the payload comes from Mar345status.getJson.
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      conn.setRequestProperty("Accept", "application/json");     
      conn.setDoOutput(true);

      OutputStream os = conn.getOutputStream(); 
      String json = Mar345status.getJson();
      Log.d(LOGITAG, "JSON obtained: "+json);
      byte[] outputBytes = json.getBytes();
      os.write(outputBytes);
      os.flush();
      os.close();
    }

    try
    {
      // On a network failure rCode is still 0 in the error text, the client is marked disconnected
      // and paused, and the error stream is logged in chunks of up to 4096 bytes.
      rCode = conn.getResponseCode();
    }
    catch(Exception e)
    {
      authorized=false;
      setDisconnected();
      setError("No response from URL "+urlstr+" rCode="+rCode);
      Log.d(LOGITAG, "ERROR: "+errstr);
      InputStream is = conn.getErrorStream();
      byte[] resp = new byte[4096];
      int n;
      while(is != null && (n = is.read(resp)) > 0)
      {
        Log.d(LOGITAG, "ERROR: "+new String(resp, 0, n));
      } 
      if(is != null)
        is.close();
      return(-4);
    }

    // Any code other than 200, including other 2xx codes, returns -99; only a 401 on a login
    // request clears authorization.
    if (rCode != HttpURLConnection.HTTP_OK) 
    {
      if(urlstr.contains("auth/basic") && rCode == 401)
        authorized=false;
      setError("Bad response "+rCode+" from URL "+urlstr);
      Log.d(LOGITAG, "ERROR: "+errstr);
      return(-99);
    }
    int b = 0;
    // This is the only place connected becomes true, and it clears any earlier error text.
    connected = true;
    setError("");
    // Read the image content in JPG format
    if(urlstr.contains("img/jpg"))
    {
      // JPEG replies return before text parsing. A body that does not decode to a bitmap is only
      // logged, and the method still returns 0.
      try
      {
        InputStream in = conn.getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(in);
        in.close();
        conn.disconnect();
        if(bmp == null)
        {
          Log.d(LOGITAG, "ERROR: not bitmap");
        }
        else
        {
          try 
          {
            Context context = Mar345status.getContext();
            Log.d(LOGITAG, "External storage= ==> "+Environment.getExternalStorageState());
            Log.d(LOGITAG, "MEDIA_MOUNTED ==> "+Environment.MEDIA_MOUNTED);
            Log.d(LOGITAG, "DIRECTORY_DOWNLOADS ==> "+Environment.DIRECTORY_PICTURES);
            // Name the file and open it for writing.
            String filename = String.format("xtal_%05d.jpg", imgctr);
            // The name uses the value before the increment: at 9999 it writes xtal_09999.jpg, then
            // the counter wraps to 1, so the next image overwrites xtal_00001.jpg.
            imgctr++;
            if(imgctr > 9999)
            {
              imgctr = 1;
            }
            try 
            {
                FileOutputStream stream = context.openFileOutput(filename, context.MODE_PRIVATE);
                // Writing the bitmap to the output stream
                int quality = 60;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                // Closing the stream 
                stream.flush();
                stream.close();
                Log.i(LOGITAG, "Written: "+filename);
            } 
            catch (FileNotFoundException e) 
            {
                e.printStackTrace();
            }
            // Reached even when opening the file threw FileNotFoundException, because the inner
            // catch handles only that exception, so the bitmap is still published.
            Mar345status.setJpeg(bmp);
            Mar345status.setImageXfer(-1);
          } 
          catch (Exception e) 
          {
            Log.d(LOGITAG, "ERROR: stream does not contain bitmap"); 
            return(-5);  // invalid image content
          }
        }
      }
      catch(Exception e)
      {
        setError("ERROR reading output from HTTP request!");
        return(-6); // couldn't read stream
      }
      return(0);
    }
    // Track motion state from move and abort commands
    else if(urlstr.contains("cmd/move") || urlstr.contains("cmd/relmove"))
    {
      // Motion is marked active as soon as the command succeeds; IDLE or ACTIV words in the reply
      // can then override it in parseLine.
      Mar345status.setActive(true);
    }
    else if(urlstr.contains("cmd/abort"))
    {
      Mar345status.setActive(false);
    }
    // Assume response is text message of some sort such as status or info
   StringBuilder str_read = new StringBuilder();
   try {
      BufferedReader in = new BufferedReader(
                   new InputStreamReader(conn.getInputStream()));
      // Parse the response, looking for authentication tokens
      String line;
      // Token patterns are tested in this order. A line that matches one is not passed to
      // parseLine, but every line is still appended to str_read.
      while ((line = in.readLine()) != null) 
      {
        if(line.contains("auth: OKAY"))
        {
          authorized=true;
        }  
        else if(line.contains("Token invalid"))
        {
          // Re-authenticate
          in.close();
          // Sends a fresh login recursively and returns 0 whatever that login returns; the current
          // command is not sent again.
          sendcmd("auth/basic");
          return(0);
        }
        else if(line.contains("Key: Token"))
        {
          // For "Key: Token | Value: abc", the marker is at index 11, so b is 20 and the token
          // becomes "abc".
          b = line.indexOf("| Value: ")+9;
          if(b != -1)
          {
            token = line.substring(b);
            Log.d(LOGITAG, "Got Token");
            setToken(token);
          }
        }
        else if(line.contains("Authorization token:"))
        {
          // For "Authorization token: abc", "n token: " starts at index 12, so b is 21 and the
          // token becomes "abc".
          b = line.indexOf("n token: ")+9;
          if(b != -1)
          {
            authorized=true;
            token = line.substring(b);
            Log.d(LOGITAG, "Got Token");
            setToken(token);
          }
        }
        else if(line.contains("Token: "))
        {
          // For "Token: abc", b is 0 + 7 and the token becomes "abc"; this branch is reached only
          // when no earlier token pattern matched.
          b = line.indexOf("Token: ")+7;
          if(b != -1)
          {
            authorized=true;
            token = line.substring(b);
            Log.d(LOGITAG, "Got Token");
            setToken(token);
          }
        }
        else
          parseLine(line);
        str_read.append(line);
      }
      in.close();
   } catch (IOException e) {
      setError("ERROR reading output from HTTP request!");
      return(-6); // couldn't read stream
   }
  } 
  else
  {
    setError("Not yet authenticated");
    Log.d(LOGITAG, "ERROR:"+errstr);
    return(-99);
  }
  return (0);
 }

 private static void  parseScan(String line) 
 { 
   // Treats the line as JSON that needs a "scan" key, then checks keys "#_0" through "#_198" in
   // turn and stops at the first empty value; a missing key raises JSONException, which is logged.
   String[] lwds;
   int nwds;

   if(line.length() < 1)
     return;
   lwds = line.split(delims);
   nwds = lwds.length;
   try 
   {
    JSONObject jObj = new JSONObject(line);
    String scantyp = jObj.getString("scan");

    for(int i=0;i<199;i++)
    {
      String id = String.format("#_%d", i);
      String rep = jObj.getString(id);
      if(rep == null || rep.length() < 1)
          return;
    }
   }  
   catch (JSONException e) 
   {
    Log.e(LOGITAG, "Json parsing error: " + e.getMessage());
   } 
}

// routine             parseLine
// description         parse text line from server
// returns             nothing
// parameters          line from server
 private static void  parseLine(String line) 
 {
   // Keyword words take the next word as their value by advancing i, so the loop resumes after
   // that value; a keyword that ends the line stops parsing of the whole line.
   String[] lwds;
   int nwds;
   int movIndex;
   double val;
   boolean isMoving = false;
   int i = 0;

   if(line.length() < 1)
     return;
   // parse json from scans
   if(line.contains("#_0"))
   {
     // Lines holding "#_0" are JSON scan data and skip the word parsing entirely.
     parseScan(line);
     return;
   }
   lwds = line.split(delims);
   nwds = lwds.length;

   // Lines of 110 or more words log only their word count.
   if(nwds < 110)
     Log.i(LOGITAG, "Line: "+line);
   else
     Log.i(LOGITAG, "Words in line: "+nwds);

   // isMoving is set only for MOVING lines of more than 10 words, and it decides whether motor
   // entries also read a move flag after their value.
   if(line.contains("MOVING") && nwds > 10)
     isMoving = true;
   else
   if(line.contains("MAR345TYPE"))
   {
      // type codes: 1 = 345, 2 = 345S, 3 = 345X
      int m = 0;

      // 345S and 345X are tested before 345 because "345" is contained in both; a type line
      // matching none of them sets type 0.
      if(line.contains("345S"))
        m = 2;
      else
      if(line.contains("345X"))
        m = 3;
      else
      if(line.contains("345"))
        m = 1;
      Mar345status.setMar345Type(m);
   }
   else 
   if(line.contains("IMAGE#") && nwds > 1)
   {
     try
     {
       // For "IMAGE# 12", the second word, 12, becomes the image number.
       Mar345status.setImageNumber(Integer.parseInt(lwds[1]));
     }
     catch(Exception e)
     {
       System.out.format("ERROR: Invalid image number: %s\n", lwds[1]);
     }
   }
   else 
   if(line.contains("IMAGE:") && nwds > 1)
   {
     try
     {
       // For "IMAGE: name 12", the name and then the number are set.
       Mar345status.setImageName(lwds[1]);
     }
     catch(Exception e)
     {
       System.out.format("ERROR: Invalid image name: %s\n", lwds[1]);
     }
     if(nwds > 2)
     {
       try
       {
         Mar345status.setImageNumber(Integer.parseInt(lwds[2]));
       }
       catch(Exception e)
       {
         System.out.format("ERROR: Invalid image number: %s\n", lwds[2]);
       }
     }
   }

   // The word loop runs for every line, after whichever header branch above matched.
   val = 0.0;
   for(i = 0; i < nwds; i++)
   {
     // State words match by substring, so "CLOSED" counts as CLOS; keywords from OP onward must
     // match exactly.
     if     (lwds[i].contains("OPEN"))
     {
          Mar345status.setShutter(true);
     } 
     else if(lwds[i].contains("CLOS"))
     {
          Mar345status.setShutter(false);
     }
     else if(lwds[i].contains("IDLE"))
     {
          Mar345status.setActive(false);
     }
     else if(lwds[i].contains("ACTIV"))
     {
          Mar345status.setActive(true);
     }
     else if(lwds[i].contains("TASK"))
     {
          if(++i >= nwds)
            return;
          // For "TASK 3", setTask(3) is called. A non-numeric value throws NumberFormatException,
          // which is not caught in parseLine or the read loop and leaves sendcmd.
          Mar345status.setTask(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].contains("DONE"))
     {
          if(++i >= nwds)
            return;
          @SuppressWarnings("unused")
          int done = Integer.parseInt(lwds[i]);
     }
     else if(lwds[i].compareTo("OP") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setOp(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].compareTo("START") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrameStart(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].compareTo("END") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrameEnd(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].compareTo("CUR") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrame(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].compareTo("TODO") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrameTodo(Integer.parseInt(lwds[i]));
     }
     else if(lwds[i].compareTo("DIR") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrameDir(lwds[i]);
     }
     else if(lwds[i].compareTo("ROOT") == 0)
     {
          if(++i >= nwds)
            return;
          Mar345status.setFrameRoot(lwds[i]);
     }
     else if(lwds[i].compareTo("FILE") == 0)
     {
          if(++i >= nwds)
            return;
          // A file value of "none" keeps the previous frame name.
          if((lwds[i].compareTo("none")) != 0) 
          {
            Mar345status.setFrameName(lwds[i]);
          }
     }
     else if(lwds[i].contains("MOVING"))
     {
          if(++i >= nwds)
            return;
          // Only NONE is acted on; any other value word is skipped.
          if(lwds[i].contains("NONE"))
          {
            Mar345status.setMoving(-1);
          }
     }
     else if(lwds[i].contains("DIO"))
     {
          if(++i >= nwds)
            return;
          long dio = 0;
          try
          {
            // The value is hexadecimal, so "DIO 1F" sets 31.
            dio = Long.parseLong(lwds[i],16);
            Mar345status.setDio(dio);
          }
          catch(NumberFormatException e)
          {
            System.out.format("ERROR: Invalid DIO: %s\n", lwds[i]);
          }
     }
     else if(lwds[i].contains("XRAY"))
     {
          float[] xray = new float[1];
          for(int x = 0; x < 1; x++)
          {
            // Reads one float after XRAY, only if another word exists.
            if((i+1) >= nwds)
              break;
            try
            {
              xray[x] = Float.parseFloat(lwds[++i]);
              Mar345status.setXray(xray[x]);
            }
            catch(NumberFormatException e)
            {
               System.out.format("ERROR: Invalid XRAY: %s\n", lwds[i]);
            }
          }
     }
     else if(lwds[i].contains("UNAVAIL"))
     {
       // skip the value following an unavailable motor
       for(int j = 0; j < 2; j++)
       {
         // Checks the first two motor names and stops at the first null name.
         String mtyp = Mar345status.getMotorName(j);
         if(mtyp == null)
         {
           break;
         }
         if(lwds[i].contains(mtyp))
         {
           if(++i > lwds.length)
             break;
         }
       }
     }
     else
     {
       for(int j = 0; j < 2; j++)
       {
         // A word containing a motor name M takes the next word as its position, so "M 12.5" calls
         // setMotor(M, 12.5, 0, -1). If parsing fails, val keeps its previous value, starting at
         // 0.0, and setMotor is still called.
         String mtyp = Mar345status.getMotorName(j);
         if(mtyp == null)
         {
           break;
         }
         if(lwds[i].contains(mtyp))
         {
           if((i+1) >= lwds.length)
             break;
           try
           {
             val = Float.parseFloat(lwds[++i]);
           }
           catch(NumberFormatException e)
           {
             System.out.format("ERROR: Invalid %s: %s\n", mtyp, lwds[i]);
           }
           if(isMoving==true)
           {
             // On MOVING lines the word after the value is consumed too: "M 12.5 MOV" gives
             // setMotor(M, 12.5, 1, 0), and any other word gives flag 0.
             movIndex = lwds[++i].indexOf("MOV");
             Mar345status.setMotor(mtyp, val, movIndex != -1 ? 1 : 0, 0);
           }
           else
           {
             Mar345status.setMotor(mtyp, val, 0, -1);
           }
         }
       }
     }
   } // each word in line
 }

// Takes no arguments; always returns 1
public static int init()
{
  return(1);
}

/**
 * Completion does nothing on the UI thread; results reach the app only through Mar345status and
 * progress updates.
 */
@Override
protected void onPostExecute(String s)
{
}
}
