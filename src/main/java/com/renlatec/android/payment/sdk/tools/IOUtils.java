/*
 * Static blocking I/O helpers: read a whole stream into bytes, fetch a URL, download to a file,
 * run a download on a new thread, and save or load serialized objects and text. The
 * HttpURLConnection helpers share the 13 s connect and 15 s read timeouts and unwrap gzip bodies
 * when the server reports that encoding. Failures are logged and turned into null, false or an
 * empty string instead of being thrown. Each writer first creates the parent directory from the
 * text before the last '/'; a path without '/' makes substring throw, which the catch turns into
 * false.
 */
package com.renlatec.android.payment.sdk.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class IOUtils {
    private final static String TAG = "IOUtils";
    /**
     * Milliseconds, passed to setConnectTimeout; TIMEOUT_READ_NET is the matching read limit.
     */
    public static final int TIMEOUT_CONNECT_NET = 13000;
    public static final int TIMEOUT_READ_NET = 15000;
    
    /**
     * 读取流中的全部数据，读完后关闭流
     */
    public static byte[] readFull(InputStream is) {
        try {
            byte[] buffer = new byte[1024];
            int rlen = 0;
            // b is the growing result and i its filled length; it starts at 2048 bytes.
            byte[] b = new byte[2048];
            byte[] b2;
            int i = 0;
            do {
                try {
                    rlen = is.read(buffer);
                    if (rlen > 0) {
                        // Growing by 2048 is always enough because one read adds at most 1024
                        // bytes; e.g. i=1800, rlen=1024 gives 2824 > 2048, so b becomes 4096 bytes
                        // with the first 1800 copied over.
                        if (i + rlen > b.length) {
                            b2 = b;
                            b = new byte[b.length + 2048];
                            System.arraycopy(b2, 0, b, 0, i);
                        }
                        System.arraycopy(buffer, 0, b, i, rlen);
                        i += rlen;
                    }
                } catch (Exception e) {
                    // A read failure discards the bytes gathered so far; a null stream also ends
                    // here via the exception from read.
                    Log.e(TAG, TAG + " error " + e.getMessage());
                    return null;
                }
            } while (rlen >= 0);
            // Trims to exactly i bytes, so an empty stream yields a zero-length array rather than
            // null.
            b2 = new byte[i];
            System.arraycopy(b, 0, b2, 0, i);
            return b2;
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the stream on every path, so callers hand over ownership of is.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Returns the body only for status 200; any other status or exception yields null.
     */
    public static byte[] doHttpConnection(String httpUri, String method) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(httpUri).openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_CONNECT_NET);
            conn.setReadTimeout(TIMEOUT_READ_NET);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                // Only the exact value gzip triggers decoding; other encodings come back as raw
                // bytes.
                if ("gzip".equals(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                return readFull(in);
            }
            Log.e(TAG, "Http response code: " + conn.getResponseCode());
        } catch (Exception e) {
            Log.e("", "", e);
        }
        return null;
    }

    /**
     * Uses the Apache client with its default timeouts and stores the entity bytes as received,
     * with no gzip decoding.
     */
    public static boolean synDownloadGZipFile(String remote, String local) {
        boolean result = false;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(remote);
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        FileOutputStream fout = null;
        try {
            
            File f = new File(local.substring(0, local.lastIndexOf('/')));
            if (!f.exists()) {
                f.mkdirs();
            }
            
            httpResponse = httpClient.execute(httpGet);
            if (HttpURLConnection.HTTP_OK == httpResponse.getStatusLine().getStatusCode()) {
                entity = httpResponse.getEntity();
                if (entity != null) {
                    Log.i(TAG, String.valueOf(entity.getContentType()));
                    Log.i(TAG, entity.isStreaming() + "");
                    
                    f = new File(local);
                    // FileOutputStream replaces any existing file at local.
                    fout = new FileOutputStream(f);
                    InputStream is = entity.getContent();
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.flush();
                    fout.close();
                    fout = null;
                    entity.consumeContent();
                }
                
                // Set for every 200 response, including one with a null entity where no file is
                // written.
                result = true;
            }
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e2) {
            }
        }
        
        return result;
    }
    
    /**
     * GETs aurl into local, decoding gzip when reported; true only after the whole body has been
     * written and both streams closed.
     */
    public static boolean synDownloadFile(String aurl, String local) {
        boolean result = false;
        URL url;
        HttpURLConnection conn;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            
            File f = new File(local.substring(0, local.lastIndexOf('/')));
            if (!f.exists()) {
                f.mkdirs();
            }
            
            url = new URL(aurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            // 设置连接超时和读取超时
            conn.setConnectTimeout(TIMEOUT_CONNECT_NET);
            conn.setReadTimeout(TIMEOUT_READ_NET);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                // 如果服务端开启GZIP压缩,将得到的内容进行GZIP解压
                byte[] buffer = new byte[1024];
                String contentEncoding = conn.getContentEncoding();
                if ("gzip".equals(contentEncoding)) {
                    in = new GZIPInputStream(in);
                }
                // Overwrites an existing file; on a later failure the partial file is left on
                // disk.
                fos = new FileOutputStream(local);
                
                int count = 0;
                while ((count = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                // Nulling each stream after closing it keeps the finally block from closing it
                // again.
                fos = null;
                in.close();
                in = null;
                result = true;
                
            } else {
                // Throwing routes a non-200 status through the same catch, so it is logged and
                // result stays false.
                throw new Exception("Http response code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            // These closes only matter when an exception interrupted the copy.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }
    
    /**
     * 异步下载,结果回调
     */
    public interface DownloadCallback {
        /**
         * 下载的结果回调,在子线程中完成，不能做ui操作
         *
         * @param result true:加载成功，false:加载失败
         */
        public void onFinish(boolean result);
        
    }
    
    /**
     * Starts a new thread per call; onFinish runs on that thread, and with a null callback the
     * result is dropped.
     */
    public static void asynDownloadFile(final String url, final String file, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean suc = synDownloadFile(url, file);
                if (callback != null) {
                    callback.onFinish(suc);
                }
            }
        }).start();
    }
    
    /**
     * 写对象到文件
     */
    public static boolean writeObject(Serializable obj, String dstFile) {
        boolean result = false;
        ObjectOutputStream oos = null;
        try {
            
            File f = new File(dstFile.substring(0, dstFile.lastIndexOf('/')));
            if (!f.exists()) {
                f.mkdirs();
            }
            // Standard Java serialization: the whole object graph must be serializable, otherwise
            // writeObject throws, false is returned and a partly written file may remain.
            oos = new ObjectOutputStream(new FileOutputStream(dstFile));
            oos.writeObject(obj);
            oos.flush();
            result = true;
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * 读对象
     */
    public static Serializable readObject(String filePath) {
        // Returns null when the file is missing, its data is corrupt or the stored class cannot be
        // loaded.
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(filePath));
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Concatenates all lines with their line breaks removed, then trims the whole text.
     */
    public static String readJsonString(File jsonFile) {
        BufferedReader reader = null;
        StringBuilder returnString = new StringBuilder();
        try {
            // Decodes using the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    jsonFile)));
            String lineTxt = null;
            while ((lineTxt = reader.readLine()) != null) {
                returnString.append(lineTxt);
            }
        } catch (Exception ex) {
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
            }
        }
        return returnString.toString().trim();
    }

    public static boolean writeFileStream(InputStream is, String dstFile) {
        boolean result = false;
        FileOutputStream fout = null;
        InputStream input = null;
        try {
            
            File f = new File(dstFile.substring(0, dstFile.lastIndexOf('/')));
            if (!f.exists()) {
                f.mkdirs();
            }
            // From here this method owns is and closes it whether the copy succeeds or fails; an
            // earlier failure leaves it open.
            input = is;
            fout = new FileOutputStream(dstFile);
            
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                fout.write(buffer, 0, len);
            }
            fout.flush();
            fout.close();
            fout = null;
            input.close();
            input = null;
            
            // True only after all bytes were written and both streams closed without error.
            result = true;
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e2) {
            }
        }
        return result;
    }
}
