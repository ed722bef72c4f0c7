/*
 * Probes and prepares screen capture and input access on a rooted Android device, and copies user
 * settings into shared global flags. SetPreference reads the default SharedPreferences created by
 * CreatePreference and writes into Global.wpsClient and com.telverel.wps.Global. prepareFBServer
 * picks a capture backend: by default FB_SERVER_TEGRA, then FB_SERVER_FB0 after gaining read
 * access to /dev/graphics/fb0, then prepareSFFBServer, which starts the awscreencap process. The
 * shell helpers start a process with SHELL_COMMAND or a plain command, write lines to its stdin
 * with writeCommand, and scan its stdout line by line.
 */
package com.telverel.sphone2tvtcl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.WPSClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class Tools
{
  /**
   * Selects both the shell used by SHELL_COMMAND and the branch taken in prepareFBServer; when
   * true, prepareFBServer skips the Tegra check and the permission step.
   */
  static boolean bUseForUnsignedAPK = false;

  /**
   * Fixed once when the class loads, so with bUseForUnsignedAPK false it is "su", and changing the
   * flag later does not change this value.
   */
  final static String SHELL_COMMAND = bUseForUnsignedAPK ? "sh" : "su";

  /**
   * Null until CreatePreference runs; SetPreference dereferences it without a check, so
   * CreatePreference must be called first.
   */
  static SharedPreferences preferences = null;

  static void CreatePreference(Context ctx)
  {
    preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
  }

  /**
   * Copies each stored setting into the client and global flags, using the given defaults when a
   * key is absent; Global.wpsClient must already exist.
   */
  static void SetPreference()
  {
    Log.v("AWSENDER", "Tools:: SetPreference()");
    String szSetting;

    // Image Codec
    szSetting = preferences.getString("imagecodec", "Default");
    // Any value other than "Default" or "LZO" leaves imageCodec at whatever it held before.
    if (szSetting.equals("Default")) // Default
      Global.wpsClient.imageCodec = WPSClient.IC_DEFAULT;
    else if (szSetting.equals("LZO"))
      Global.wpsClient.imageCodec = WPSClient.IC_LZO;
    Log.d("AWSENDER", "Tools:: Image Code = " + szSetting);

    // Frame Buffer Reading Method
    szSetting = preferences.getString("fbcode", "Java");
    if (szSetting.equals("Java")) // Java
      com.telverel.wps.Global.bUseNativeToReadFB = false;
    else if (szSetting.equals("Native")) // Native
      com.telverel.wps.Global.bUseNativeToReadFB = true;
    Log.d("AWSENDER", "Tools:: Frame buffer reading = " + szSetting);

    // Scan Dirty Rect
    com.telverel.wps.Global.bEnableScanDirtyRect = preferences.getBoolean("scandirtyrect", true);
    Log.d("AWSENDER", "Tools:: Scan dirty Rect = " + com.telverel.wps.Global.bEnableScanDirtyRect);

    // Get Jpeg Directly
    com.telverel.wps.Global.bGetJpegDirectly = preferences.getBoolean("getjpgdirectly", true);
    Log.d("AWSENDER", "Tools:: Get Jpeg directly = " + com.telverel.wps.Global.bGetJpegDirectly);
    // This runs after the "fbcode" setting, so enabling it overrides a "Java" choice and forces
    // native frame buffer reading.
    if (com.telverel.wps.Global.bGetJpegDirectly)
    {
      Log.w("AWSENDER",
          "Tools:: Enable GetJpegDirectly MUST set Native to read frame buffer! Auto set Native.");
      com.telverel.wps.Global.bUseNativeToReadFB = true;
      WPSUtilJniWrapper.RegisterAll();
    }

    // Audio Projection
    com.telverel.wps.Global.bAudioProjection = preferences.getBoolean("audioprojection", false);
    Log.d("AWSENDER", "Tools:: Audio Projection = " + com.telverel.wps.Global.bAudioProjection);

    // Always go to HOME screen when stop playing
    com.telverel.wps.Global.bGoToHomeScreen = preferences.getBoolean("gotohomescreen", false);
    Log.d("AWSENDER", "Tools:: Go to HOME screen = " + com.telverel.wps.Global.bGoToHomeScreen);

  }

  /**
   * Polls readability of /dev/graphics/fb0 once a second for up to 30 tries and returns true only
   * if it becomes readable. On the first unreadable check it opens the given shell once and sends
   * a chown of the device to this app's uid, then keeps polling without resending. Example:
   * unreadable at i=0 and i=1 and readable at i=2 gives true after about two seconds of sleeping.
   */
  static boolean TryToEnableScreen(Context ctx, String command)
  {
    Log.v("AWSENDER", "Tools:: TryToEnableScreen()");
    boolean bRet = false;
    Runtime runtime = Runtime.getRuntime();
    Process proc = null;
    DataOutputStream os = null;
    boolean bDoSu = false;

    try
    {
      File file = new File("/dev/graphics/fb0");
      int i = 0;
      for (i = 0; i < 30; i++)
      {
        try
        {
          if (file.canRead())
          {
            bRet = true;
            break;
          }
          else
          {
            // Thrown only to reach the empty catch below, which handles "not readable" and a
            // failed check the same way.
            throw new Exception();
          }
        }
        catch (Exception e)
        {
          // Not readable yet; fall through to change the permission and wait
        }

        if (false == bDoSu)
        {
          Log.i("AWSENDER", "Tools:: Can't read/write fb0. Try to change the permission.");
          proc = runtime.exec(command);
          os = new DataOutputStream(proc.getOutputStream());
          os.writeBytes("chown " + android.os.Process.myUid() + " /dev/graphics/fb0\n");
          os.flush();
          bDoSu = true;
        }

        Log.i("AWSENDER", "Tools:: Wait one second. (SuperUser app may let user to allow...)");
        TimeUnit.MILLISECONDS.sleep(1000);

      }
      // i reaches 30 only when the loop ran out without a break, meaning the file never became
      // readable.
      if (i == 30)
      {
        Log.w("AWSENDER", "Tools:: Wait 30 seconds but still can't get R/W permission. Give up.");
      }
      // The shell is kept open during all the waits and only told to exit after polling ends; on
      // this path its process is not destroyed.
      if (bDoSu)
      {
        os.writeBytes("exit\n");
        os.flush();
        os.close();
      }

    }
    catch (Exception e)
    {
      // Any I/O or interrupt failure returns bRet as it stood, which is false unless the device
      // had already become readable.
      Log.e("AWSENDER", "Tools:: ", e);
      if (proc != null)
        proc.destroy();
    }

    return bRet;
  }

  /**
   * Sends one chown of /dev/uinput to this app's uid through the given shell, followed by exit.
   * Returns true once the commands are written, which does not confirm that the chown succeeded;
   * false only if starting the shell or writing fails.
   */
  static boolean TryToEnableInput(Context ctx, String command)
  {
    Log.v("AWSENDER", "Tools:: TryToEnableInput()");
    boolean bRet = false;
    Runtime runtime = Runtime.getRuntime();
    Process proc = null;
    DataOutputStream os;
    try
    {
      proc = runtime.exec(command);
      os = new DataOutputStream(proc.getOutputStream());
      os.writeBytes("chown " + android.os.Process.myUid() + " /dev/uinput\n");
      os.flush();

      os.writeBytes("exit\n");
      os.flush();
      os.close();
      bRet = true;
    }
    catch (Exception e)
    {
      Log.e("AWSENDER", "Tools:: ", e);
      if (proc != null)
        proc.destroy();
    }
    return bRet;
  }

  /**
   * Appends a newline and writes the text as ASCII bytes; flushing and closing are left to the
   * caller.
   */
  static void writeCommand(OutputStream os, String command) throws Exception
  {
    os.write((command + "\n").getBytes("ASCII"));
  }

  /**
   * Returns true when an su binary exists in /system/bin or /system/xbin; it only checks that the
   * file exists and runs nothing.
   */
  static boolean hasRootPermission()
  {
    boolean rooted = true;
    try
    {
      File su = new File("/system/bin/su");
      if (false == su.exists())
      {
        su = new File("/system/xbin/su");
        if (false == su.exists())
        {
          rooted = false;
        }
      }
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: hasRootPermission: Can't obtain root : " + e.getMessage());
      rooted = false;
    }

    return rooted;
  }

  /**
   * Same two-directory lookup for any name; callers use a false result to fall back to copies in
   * the app's files directory.
   */
  static boolean hasExecutable(String szName)
  {
    boolean bHas = true;
    try
    {
      File file = new File("/system/bin/" + szName);
      if (false == file.exists())
      {
        file = new File("/system/xbin/" + szName);
        if (false == file.exists())
        {
          bHas = false;
        }
      }
    }
    catch (Exception e)
    {
      bHas = false;
    }
    return bHas;
  }

  /**
   * Reads /proc/cpuinfo with cat, or with a cat in the app's files directory, and returns true
   * once "tegra", "ventana" or "nvidia" appears, ignoring case. Failures are logged and yield
   * false, and the finally block destroys the process in every case.
   */
  static boolean isTegraPlatform(Context ctx)
  {
    boolean bIsTegra = false;
    String temp = "";
    Process proc = null;
    try
    {
      if (hasExecutable("cat"))
      {
        proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
      }
      else
      {
        proc = Runtime.getRuntime().exec(ctx.getFilesDir().getAbsolutePath() + "/cat /proc/cpuinfo");
      }

      InputStream is = proc.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);

      String line;
      while ((line = br.readLine()) != null)
      {
        // Lines are joined without separators and the whole text so far is searched each time, so
        // the check covers everything read up to this line.
        temp += line;

        if (temp.toLowerCase().indexOf("tegra") > 0
            || temp.toLowerCase().indexOf("ventana") > 0
            || temp.toLowerCase().indexOf("nvidia") > 0)
        {
          bIsTegra = true;
          break;
        }
      }

      OutputStream os = proc.getOutputStream();
      writeCommand(os, "exit");
      os.flush();
      os.close();
    }
    catch (IOException e)
    {
      Log.v("AWSENDER", "Tools:: isTegraPlatform():" + e.getMessage());
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: isTegraPlatform():" + e.getMessage());
    }
    finally
    {
      if (proc != null)
        proc.destroy();
    }
    Log.i("AWSENDER", "Tools:: isTegraPlatform:: " + bIsTegra);
    return bIsTegra;
  }

  /**
   * Returns true when "awscreencap" appears in the ps output read so far, using the system ps or
   * the app's "busybox ps w".
   */
  static boolean isFBServerRunning(Context ctx)
  {
    boolean bIsRunning = false;
    String temp = "";
    Process proc = null;
    try
    {
      String szFull = "awscreencap";
      if (hasExecutable("ps"))
      {
        proc = Runtime.getRuntime().exec("ps");
      }
      else
      {
        proc = Runtime.getRuntime().exec(ctx.getFilesDir().getAbsolutePath() + "/busybox ps w");
      }
      InputStream is = proc.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);

      String line;
      while ((line = br.readLine()) != null)
      {
        temp += line;
        if (temp.indexOf(szFull) > 0)
        {
          bIsRunning = true;
          break;
        }
      }

      OutputStream os = proc.getOutputStream();
      writeCommand(os, "exit");
      os.flush();
      os.close();
    }
    catch (IOException e)
    {
      Log.v("AWSENDER", "Tools:: isFBServerRunning():" + e.getMessage());
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: isFBServerRunning():" + e.getMessage());
    }
    finally
    {
      if (proc != null)
        proc.destroy();
    }
    Log.d("AWSENDER", "Tools:: isFBServerRunning = " + bIsRunning);
    return bIsRunning;
  }

  /**
   * Returns the PID taken from the line at which szProcessName first appears in the accumulated ps
   * output, or 0 if nothing matches or any step fails, including a non-numeric PID column.
   */
  static int getPidByProcessName(String szProcessName, Context ctx)
  {
    int pid = 0;
    String temp = "";
    Process proc = null;
    try
    {
      if (hasExecutable("ps"))
      {
        proc = Runtime.getRuntime().exec("ps");
      }
      else
      {
        proc = Runtime.getRuntime().exec(ctx.getFilesDir().getAbsolutePath() + "/busybox ps w");
      }
      InputStream is = proc.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);

      String line;
      while ((line = br.readLine()) != null)
      {
        temp += line;
        if (temp.indexOf(szProcessName) > 0)
        {
          Log.d("AWSENDER", line);
          // The second column of the ps output is the PID
          String szInfo[];
          // Example: "root 1234 1 ... awscreencap" splits on runs of whitespace into "root",
          // "1234", ..., so index 1 gives 1234.
          szInfo = line.split("\\s+");
          pid = Integer.valueOf(szInfo[1].trim());
          break;
        }
      }

      OutputStream os = proc.getOutputStream();
      writeCommand(os, "exit");
      os.flush();
      os.close();
    }
    catch (IOException e)
    {
      Log.v("AWSENDER", "Tools:: getPidByProcessName():" + e.getMessage());
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: getPidByProcessName():" + e.getMessage());
    }
    finally
    {
      if (proc != null)
        proc.destroy();
    }
    return pid;
  }

  /**
   * Starts the capture process through the given shell as a single command line under busybox
   * nice, passing maxAllowedSize twice. With prepareSFFBServer's values 640 and 19 it writes
   * ".../busybox nice -n 19 .../awscreencap 640 640". No exit is sent, the process handle is
   * neither kept nor destroyed, and the method does not wait for the server to start.
   */
  static void startFBServer(Context ctx, int maxAllowedSize, int priority, String command)
  {
    try
    {
      Process proc = Runtime.getRuntime().exec(command);
      OutputStream os = proc.getOutputStream();
      String cmdNice = ctx.getFilesDir().getAbsolutePath() + "/busybox nice -n " + priority + " ";
      String cmd = cmdNice + ctx.getFilesDir().getAbsolutePath() + "/awscreencap " + maxAllowedSize
          + " " + maxAllowedSize;
      Log.d("AWSENDER", cmd);
      writeCommand(os, cmd);
      os.flush();
      os.close();
    }
    catch (IOException e)
    {
      Log.v("AWSENDER", "Tools:: startFBServer():" + e.getMessage());
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: startFBServer():" + e.getMessage());
    }
  }

  /**
   * Sends killall and then killall -KILL for awscreencap through the given shell, so a process
   * that survives the first signal is still ended; it uses busybox killall when no system killall
   * exists.
   */
  static void stopFBServer(Context ctx, String command)
  {
    Log.v("AWSENDER", "Tools:: stopFBServer(): Force to kill old running server.");
    try
    {
      Process proc = Runtime.getRuntime().exec(command);
      OutputStream os = proc.getOutputStream();

      if (hasExecutable("killall"))
      {
        writeCommand(os, "killall awscreencap");
        writeCommand(os, "killall -KILL awscreencap");
      }
      else
      {
        writeCommand(os, ctx.getFilesDir().getAbsolutePath() + "/busybox killall awscreencap");
        writeCommand(os, ctx.getFilesDir().getAbsolutePath() + "/busybox killall -KILL awscreencap");
      }

      writeCommand(os, "exit");
      os.flush();
      os.close();
    }
    catch (IOException e)
    {
      Log.v("AWSENDER", "Tools:: stopFBServer()" + e.getMessage());
    }
    catch (Exception e)
    {
      Log.v("AWSENDER", "Tools:: stopFBServer()" + e.getMessage());
    }
  }

  /**
   * Chooses and initialises a capture backend and returns whether one is ready, counting InitFB()
   * >= 0 as success for the type just set. When TryToEnableScreen returns false, no further
   * backend is tried.
   */
  static boolean prepareFBServer(Context ctx)
  {
    boolean bIsScreenCapOK = false;

    // This branch tries FB_SERVER_FB0 directly and falls back to prepareSFFBServer, with no
    // permission step.
    if (bUseForUnsignedAPK)
    {
      Log.i("AWSENDER",
          "Tools:: prepareFBServer This is an apk for signing platform key to enable SF server using on 2.3.3 or later.");
      WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
      if (WPSUtilJniWrapper.InitFB() >= 0)
      {
        bIsScreenCapOK = true;
        Log.i("AWSENDER", "Tools:: Use FB_SERVER_FB0.");
      }
      else
      {
        Log.e("AWSENDER",
            "Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
        bIsScreenCapOK = prepareSFFBServer(ctx);
      }
    }
    else
    {
      Log.i("AWSENDER", "Tools:: prepareFBServer This is a self-signed apk.");
      if (Tools.isTegraPlatform(ctx) && !bIsScreenCapOK)
      {
        WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_TEGRA);
        if (WPSUtilJniWrapper.InitFB() >= 0)
        {
          bIsScreenCapOK = true;
          Log.i("AWSENDER", "Tools:: Use FB_SERVER_TEGRA.");
        }
        else
        {
          Log.e("AWSENDER", "Tools:: Failed in InitFB() using FB_SERVER_TEGRA");
        }
      }

      if (!bIsScreenCapOK)
      {
        if (Tools.TryToEnableScreen(ctx, Tools.SHELL_COMMAND))
        {
          WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_FB0);
          if (WPSUtilJniWrapper.InitFB() >= 0)
          {
            bIsScreenCapOK = true;
            Log.i("AWSENDER", "Tools:: Use FB_SERVER_FB0.");
          }
          else
          {
            Log.e("AWSENDER",
                "Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
            bIsScreenCapOK = prepareSFFBServer(ctx);
          }
        }
      }

      // Input is set up only after capture succeeded and only when the app name matches
      // Global.idInternalMirrorOpSender; the chown here goes through "su" rather than
      // SHELL_COMMAND.
      String szAppName = ctx.getString(R.string.app_name);
      if (bIsScreenCapOK && szAppName.equalsIgnoreCase(Global.idInternalMirrorOpSender))
      {
        TryToEnableInput(ctx, "su");
        try
        {
          // One-second pause between sending the /dev/uinput chown and calling InitInput; an
          // interrupt is logged and InitInput still runs.
          TimeUnit.MILLISECONDS.sleep(1000);
        }
        catch (InterruptedException e)
        {
          Log.e("AWSENDER", "Tools:: " + e);
        }
        Global.wpsClient.InitInput();
      }

    }

    return bIsScreenCapOK;
  }
  
  /**
   * Cleans up frame buffer state first, then on API level GINGERBREAD_MR1 or higher starts
   * awscreencap unless ps already shows it and selects FB_SERVER_SF. It returns true without
   * checking that the server actually started; below that level it returns false.
   */
  static boolean prepareSFFBServer(Context ctx)
  {
    boolean bIsScreenCapOK = false;
    if (!bIsScreenCapOK)
    {
      WPSUtilJniWrapper.CleanUpFB();
      Log.v("AWSENDER", "Tools:: prepareSFFBServer");
      // Build.VERSION.SDK holds the API level as a string, so it is parsed before the comparison.
      if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.GINGERBREAD_MR1)// Android 2.3.3 or later
      {
        if (!isFBServerRunning(ctx))
        {
          startFBServer(ctx, 640, 19, Tools.SHELL_COMMAND);
        }
        WPSUtilJniWrapper.SetFBServerType(Global.FB_SERVER_SF);
        bIsScreenCapOK = true;
        Log.i("AWSENDER", "Tools:: Use FB_SERVER_SF.");
      }
      else
      {
        bIsScreenCapOK = false;
        Log.w("AWSENDER", "Tools:: Can't Enable Screen.");
      }

    }
    return bIsScreenCapOK;
  }

}
