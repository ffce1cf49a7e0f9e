/*
 * Holds app-wide client state: the server connection, the saved login and password, and the
 * listeners told about connect results. connectServer opens a TCP socket on a background thread,
 * then starts a ClientHandler and a Pinger on their own threads and reports success or failure to
 * every registered ClientConnectionListener. reconnectServer repeats this on the calling thread
 * and logs in again with the saved credentials, so it needs an earlier successful connection.
 * onCreate also records the app version, stores the screen size in QuizConfig and reads the
 * user-image preference.
 */
package com.callevik.quizonline;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.view.Display;
import android.view.WindowManager;

import com.callevik.quizonline.model.ClientConnectionListener;
import com.callevik.quizonline.model.ClientHandler;
import com.callevik.quizonline.model.ClientListener;
import com.callevik.quizonline.model.Pinger;
import com.callevik.quizonline.utils.QuizLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuizApp extends Application {
    public static final String TAG = "Quiz online";
    public ClientHandler clientHandler;
    public String login;
    public String password;

    /**
     * Copy-on-write, so looping over it never throws ConcurrentModificationException while
     * listeners are added or removed on other threads.
     */
    private List<ClientConnectionListener> connectionListenerList;
    /**
     * Result codes of connectServerSync; reconnectServer treats any value above zero as success,
     * which among the returned values is only SUCCESS.
     */
    public static int CONNECTION_RESULT_EXISTS = 2;
    public static int CONNECTION_RESULT_CLIENT_ERROR = -1;
    public static int CONNECTION_RESULT_SERVER_ERROR = 0;
    public static int CONNECTION_RESULT_SUCCESS = 1;

    private Pinger pinger;
    private Socket socket;
    private int clientVersion;
    public static String clientVersionName;


    /**
     * Maps emoticon text such as ":-)" to its drawable resource; filled once when the class loads.
     */
    public static final HashMap<String, Integer> emoticons = new HashMap<>();

    static {
        emoticons.put(":-)", R.drawable.emo_im_happy);
        emoticons.put(":-(", R.drawable.emo_im_sad);
        emoticons.put(";-)", R.drawable.emo_im_winking);
        emoticons.put(":-P", R.drawable.emo_im_tongue_sticking_out);
        emoticons.put("=-O", R.drawable.emo_im_surprised);
        emoticons.put(":-*", R.drawable.emo_im_kissing);
        emoticons.put(":O", R.drawable.emo_im_yelling);
        emoticons.put("B-)", R.drawable.emo_im_cool);
        emoticons.put(":-!", R.drawable.emo_im_foot_in_mouth);
        emoticons.put(":-[", R.drawable.emo_im_embarrassed);
        emoticons.put("O:-)", R.drawable.emo_im_angel);
        emoticons.put(":-/", R.drawable.emo_im_undecided);
        emoticons.put(":'(", R.drawable.emo_im_crying);
        emoticons.put(":-D", R.drawable.emo_im_laughing);
        emoticons.put("o_O", R.drawable.emo_im_wtf);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // On API levels above 9 this lifts strict-mode checks for the calling thread, so blocking
        // work there is neither reported nor penalised.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The fallback of 1 stays if the package lookup fails, and clientVersionName then stays
        // null.
        clientVersion = 1;
        try {
            clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            clientVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists from API 13; older devices use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT > 12) {
            Point size = new Point();
            display.getSize(size);
            QuizConfig.SCREEN_HEIGHT = size.y;
            QuizConfig.SCREEN_WIDTH = size.x;
        } else {
            QuizConfig.SCREEN_HEIGHT = display.getHeight();
            QuizConfig.SCREEN_WIDTH = display.getWidth();
        }
        connectionListenerList = new CopyOnWriteArrayList<>();
        
        // Mode 0 is MODE_PRIVATE; the images flag defaults to false when never saved.
        SharedPreferences settings = getSharedPreferences("QUIZ_PREFS", 0);
        QuizConfig.dontLoadUserImages = settings.getBoolean("images", false);
    }

    public void connectServer() {
        // Runs the blocking connect off the caller's thread; the outcome reaches the registered
        // listeners rather than the caller.
        new Thread() {
            @Override
            public void run() {
                connectServerSync();
            }
        }.start();
    }

    /**
     * Drops any current connection, then opens a new socket to QuizConfig.serverIP and serverPort
     * with a 10-second connect timeout, a 45-second read timeout and keep-alive on. Returns
     * SUCCESS (1), SERVER_ERROR (0) or CLIENT_ERROR (-1) and tells the listeners the same.
     */
    private int connectServerSync() {
        disconnectServer();
        if (socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown()) {
            if (!pinger.isRunning()) 
                pinger.run();
            QuizLog.d("connection result: exists");
        }
        int result = CONNECTION_RESULT_SUCCESS;
        try {
            SocketAddress socketAddress = new InetSocketAddress(QuizConfig.serverIP, QuizConfig.serverPort);
            socket = new Socket();    
            socket.setKeepAlive(true);    
            socket.setSoTimeout(45000);    
            socket.connect(socketAddress, 10000);
        } catch (Exception ex) {
            // A failure while a network is available is put down to the server (0); with no
            // network it is put down to the device (-1).
            if (isNetworkAvailable(this))
                result = CONNECTION_RESULT_SERVER_ERROR;
            else
                result = CONNECTION_RESULT_CLIENT_ERROR;
            QuizLog.d("Server connection Exception");
            ex.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {}
            }
        }

        if (result != CONNECTION_RESULT_SUCCESS) {
            for (ClientConnectionListener listener : connectionListenerList) {
                listener.onConnectFailed(result);
            }
        } else {
            // Listeners of the previous handler are copied to the new one and cleared from the
            // old, so subscribers stay attached across reconnects.
            List<ClientListener> oldListeners = null;
            if (clientHandler != null) {
                oldListeners = new CopyOnWriteArrayList<>();
                oldListeners.addAll(clientHandler.listenerList);
                clientHandler.listenerList.clear();
            }
            clientHandler = new ClientHandler(socket, connectionListenerList, oldListeners);
            Thread handlerThread = new Thread(clientHandler);
            handlerThread.start();
            // A new Pinger is bound to the new handler; handler and pinger each run on their own
            // thread.
            pinger = new Pinger(clientHandler);
            Thread pingerThread = new Thread(pinger);
            pingerThread.start();
            QuizLog.d("connection result: connected!");
            // Listeners get onConnect only after both threads have been started.
            for (ClientConnectionListener listener : connectionListenerList) {
                listener.onConnect();
            }
        }
        return result;
    }

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Requires pinger and clientHandler from an earlier successful connection, since both are
     * dereferenced. Stops them, reconnects on the calling thread and, on success, sends LOGIN with
     * the saved login, password and app version code.
     */
    public boolean reconnectServer() {
        boolean reconnected = false;
        QuizLog.d("Reconnecting.....");
        pinger.Stop();
        clientHandler.running = false;
        if (connectServerSync() > 0) {
            clientHandler.sendLOGIN(login, password, clientVersion, 0);
            QuizLog.d("Reconnect success.");
            reconnected = true;
        }
        return reconnected;
    }

    /**
     * Stops the handler, shuts down both directions of the socket, stops the pinger and drops the
     * socket reference; each step is skipped when its object is null.
     */
    public void disconnectServer() {
        if (clientHandler != null)
            clientHandler.stop();
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch (IOException ignore) {}
        }
        QuizLog.d("handler stop!");
        if (pinger != null)
            pinger.Stop();
        socket = null;
    }

    /**
     * Removes earlier listeners whose class name matches before adding, so a new instance of a
     * class takes over from an old one.
     */
    public void addClientConnectionListener(ClientConnectionListener listener) {
        for (int i = 0; i < connectionListenerList.size(); i++) {
            if (connectionListenerList.get(i).getClass().getName().equals(listener.getClass().getName()))
                connectionListenerList.remove(i);
        }
        connectionListenerList.add(listener);
    }

    public void removeClientConnectionListener(ClientConnectionListener listener) {
        connectionListenerList.remove(listener);
    }

    public int getClientVersion() {
        return clientVersion;
    }
}
