package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixrilor.stamp.network.NetworkCheck;
import com.ixrilor.stamp.network.NetworkThread;

import org.json.JSONObject;

public class NetworkManager {

    private static volatile NetworkManager instance = null;

    private NetworkThread thread = null;

    public interface OnDataListener {

        /**
         * Called with the response of a successful request
         *
         * @param jsonObject
         * @throws Exception
         */
        void onSuccess(JSONObject jsonObject) throws Exception;

        /**
         * Called when the request could not be made or failed
         *
         * @param code
         * @param message
         */
        void onError(String code, String message);
    }

    /**
     * NetworkManager
     *
     * @return NetworkManager
     */
    public static NetworkManager getInstance() {
        if (null == instance) {
            synchronized (NetworkManager.class) {
                if (null == instance) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Network Request
     *
     * @param context      Context
     * @param strNetUrl    NetWork URL
     * @param jsonObject   request JSONObject
     * @param dataListener OnDataListener
     */
    public void requestData(Context context, String strNetUrl, JSONObject jsonObject, final OnDataListener dataListener) {
        boolean bNetworkStatus = NetworkCheck.isAvailable(context);

        if (bNetworkStatus && null != strNetUrl) {
            ResponseHandler handler = new ResponseHandler(dataListener);
            thread = new NetworkThread(strNetUrl, jsonObject, handler);
            thread.start();
        } else {
            dataListener.onError("ES01", "");
        }
    }

    // passes the result messages of NetworkThread to the listener
    private static final class ResponseHandler extends Handler {

        private OnDataListener dataListener = null;

        public ResponseHandler(OnDataListener dataListener) {
            super();
            this.dataListener = dataListener;
        }

        @Override
        public final void handleMessage(Message message) {
            // 1: success, -1 and -2: failure
            switch (message.what) {
                case 1:
                    try {
                        if (dataListener != null) {
                            dataListener.onSuccess((JSONObject) message.obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                case -2:
                    if (dataListener != null) {
                        dataListener.onError("ES01", "");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
