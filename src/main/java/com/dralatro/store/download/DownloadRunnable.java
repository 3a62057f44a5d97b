/*
 * Downloads one file over HTTP into a ".temp" sibling of its target, resumes from that file's
 * length with a Range header, checks the MD5 and renames the temp file to the final name. run
 * drives download, which first calls createFile to find or create the temp file and set
 * breakPoint. Results and progress go out as DownloadErrorHelper codes through a handler on the
 * main looper, so listener callbacks run on the main thread. cancel sets a volatile flag that the
 * copy loop reads, then drops the handler and listener so later sends are skipped.
 */
package com.dralatro.store.download;

import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dralatro.store.AppUpdate.RefreshHandler;
import com.dralatro.store.AppUpdate.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadRunnable implements Runnable {

	private static final String TAG = "DownloadRunnable";

	private File tempFile;

	private DownloadBean bean;
	/**
	 * Volatile because cancel() can run on the main thread, from the handler, while the worker
	 * thread reads the flag in the copy loop.
	 */
	private volatile boolean cancel = false;
	private DownloadHandler mHandler;
	private int downloadPercent = 0;
	/**
	 * Byte offset to resume from: createFile sets it from the temp file's length, then download
	 * reduces it by the overlap it fetches again.
	 */
	private int breakPoint;

	private DownloadStateChanged listener;

	private static final String TEMP_SUFFIX = ".temp";

	private static final int CHECK_CACHE = 2; //检查缓存2个字节（避免由于缓存不一致导致的损坏）
	private static final int PER_FILE_CACHE = 4096;
	
	public DownloadRunnable(DownloadBean downloadBean){
		tempFile = null;
		breakPoint = 0;
		this.bean = downloadBean;
		// Bound to the main looper whatever thread calls run(), so the handler's listener calls
		// and its calls to cancel() happen on the main thread.
		mHandler = new DownloadHandler(Looper.getMainLooper());
		if(Utils.isNullValue(bean.getUrl())){
			throw new NullPointerException("url is null");
		}
	}
	@Override
	public void run() {
		try {
			sendMsg(DownloadErrorHelper.DOWNLOAD_START);
			// A false result posts DOWNLOAD_ERROR_UNKNOWN here, in addition to any code that
			// download has already posted itself.
			boolean success = download();
			if(!success){
				sendMsg(DownloadErrorHelper.DOWNLOAD_ERROR_UNKNOWN);
				return;
			}
			// The copy loop breaks on cancel and still returns true, so cancellation is detected
			// by this flag and not by the return value.
			if(!cancel){

				boolean checked = checkMd5();
				if(checked){
					if(!Utils.isNull(mHandler)){
						String absolutePath = tempFile.getAbsolutePath();
						// Strips the suffix to get the final path, e.g. "/x/app.apk.temp" becomes
						// "/x/app.apk". Any file already there is deleted before the temp file is
						// renamed onto that path.
						absolutePath = absolutePath.substring(0,absolutePath.length() - TEMP_SUFFIX.length());
						File file = new File(absolutePath);
						if(file.exists()){
							file.delete();
						}
						tempFile.renameTo(file);
						// The final File travels as the message object, and the handler passes it
						// to onSuccess.
						mHandler.sendSyncMessageAndObj(DownloadErrorHelper.DOWNLOAD_SUCCESS, file);
					}
				}else{
					// The bad file is removed, so the next try starts again and not from its end.
					tempFile.delete();
					if(!Utils.isNull(mHandler)){
						mHandler.sendSyncMessage(DownloadErrorHelper.DOWNLOAD_FILE_EXCEPTION);
					}
				}
			}else{
				exception(DownloadErrorHelper.DOWNLOAD_CANCEL);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			exception(DownloadErrorHelper.DOWNLOAD_ERROR_NET);
		} catch (IOException e) {
			e.printStackTrace();
			exception(DownloadErrorHelper.DOWNLOAD_ERROR_WRITE_FILE);
		} catch (Exception e) {
			e.printStackTrace();
			exception(DownloadErrorHelper.DOWNLOAD_ERROR_UNKNOWN);
		}
	}

	private void sendMsg(int what){
		if(!Utils.isNull(mHandler)){
			mHandler.sendSyncMessage(what);
		}
	}
	
	/**
	 * Check the MD5 of the file.
	 * @return true if the MD5 is same.
	 */
	private boolean checkMd5(){
		String md5 = Utils.MD5Hex(tempFile);
		// A null expected MD5 skips verification and counts as a match; otherwise String.equals
		// compares exactly, so case matters.
		boolean result = (bean.getMd5() == null);
		if(!result){
			result = bean.getMd5().equals(md5);
		}
		return result;
	}

	/**
	 * An instance field shared by the recursive calls; the post-decrement allows two retries,
	 * since the value goes 2, then 1, and at 0 the next failed reply returns false.
	 */
	private int RETRY_MAX = 2;

	private boolean download() throws IOException, ClientProtocolException {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(bean.getUrl());
		// Must come before the Range header is built, because createFile sets breakPoint as a side
		// effect.
		tempFile = createFile(bean);
		if(tempFile == null){
			exception(DownloadErrorHelper.DOWNLOAD_FILE_CREATE_FAILE);
			return false;
		}

		RandomAccessFile localFile = new RandomAccessFile(tempFile, "rws");
		FileChannel channelOut = localFile.getChannel();

		// With more than two bytes stored, the request backs up two: a 1000-byte temp file asks
		// for "bytes=998-" so the server's first two bytes can be compared with stored bytes 998
		// and 999. With two or fewer stored, pos is 0 and no comparison runs.
		int pos = (breakPoint > CHECK_CACHE) ? CHECK_CACHE : 0;


		breakPoint -= pos;
		get.addHeader("Range", "bytes=" + breakPoint + "-");

		HttpResponse response = client.execute(get);

		Log.d(TAG, "recheck needUpdate" + response.getStatusLine().getStatusCode());

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK &&
				response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {

			Log.e(TAG, "error return code" + response.getStatusLine().getStatusCode());

			// A retry's own result is the download's.
			localFile.close();
			// A retry calls createFile again, which resets breakPoint from the temp file's current
			// length.
			return RETRY_MAX-- > 0 && download();
		}

		HttpEntity entity = response.getEntity();


		// A 200 reply ignores the range and sends the whole file, so the offset falls to 0 and
		// writing starts over at byte 0. Example: a 206 reply with 5000 bytes from offset 998
		// gives a total of 5998.
		breakPoint = (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) ? breakPoint : 0;
		long total =  entity.getContentLength() + breakPoint;
		long availableSize = Utils.getAvailaleSize(Environment.getExternalStorageDirectory());
		// Free space is compared with the whole size, including bytes already on disk.
		if(availableSize < total){
			localFile.close();
			exception(DownloadErrorHelper.DOWNLOAD_OUT_OF_SPACE);
			return false;
		}

		InputStream in = entity.getContent();
		if(!Utils.isNull(in)){
			try{
				BufferedInputStream dis = new BufferedInputStream(in);

				long nCompleteLength = breakPoint;
				try {
					byte[] buffer = new byte[PER_FILE_CACHE];
					int length = 0;

					// Reading the two check bytes moves the channel two bytes on, to 1000 in the
					// example, and consumes the same two bytes from the stream, so writing
					// continues without duplicating them.
					channelOut.position((breakPoint > 0) ? breakPoint : 0);//定位到断点
					//校验数据
					if(pos > 0) {

						ByteBuffer buf = ByteBuffer.allocate(CHECK_CACHE);
						byte[] checkCache = new byte[CHECK_CACHE];
						channelOut.read(buf);

						dis.read(checkCache);

						// On a mismatch the partial file is deleted and download starts again from
						// zero; the finally blocks still close this attempt's channel and stream.
						if(!((buf.get(0) == checkCache[0]) && (buf.get(1) == checkCache[1]))) {

							//如果数据不正确则直接删除
							tempFile.delete();
							//重新下载，从头开始
							breakPoint = 0;
							return download();
						}
					}

					// Starting percent, e.g. 998 of 5998 gives 16; lastPercent starts equal, so
					// the loop posts only after a gain of at least one whole point.
					int percent = (int) (nCompleteLength / ((double) total) * 100), lastPercent = percent;

					sendDowning(percent);

					while ((length = dis.read(buffer)) != -1) {
						if(cancel){
							break;
						}
						channelOut.write(ByteBuffer.wrap(buffer,0,length));
						nCompleteLength += length;
						percent = (int)(nCompleteLength / ((double)total) * 100);
						// Posts at most once per whole-percent gain and pauses 20 ms after each
						// post, which limits how many messages reach the main thread.
						if(percent - lastPercent >= 1){
							sendDowning(percent);
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							lastPercent = percent;
						}
					}
					// Reached both at end of stream and after a cancel break; run tells the two
					// apart by the flag.
					return true;

				} finally {
					if (channelOut != null)
						channelOut.close();
				}
			} finally {
				if (in != null)
					in.close();
			}
		}
		// Reached when Utils.isNull reports the content stream as null.
		return false;
	}
	
	private void exception(int error){
		if(!Utils.isNull(mHandler)){
			mHandler.sendSyncMessage(error);
		}
	}
	
	/**
	 * After cancel() the handler is null, so the cancel branch runs only when the flag is set
	 * while the handler is still present.
	 */
	private void sendDowning(int percent){
		if(!Utils.isNull(mHandler)){
			if(!cancel){
				mHandler.sendSyncMessageAndArg(DownloadErrorHelper.DOWNLOADING, percent);
			}else{
				mHandler.sendSyncMessage(DownloadErrorHelper.DOWNLOAD_CANCEL);
			}
		}
	}
	
	/**
	 * Creates the directory if needed, deletes the previous final file when the bean asks for it,
	 * and reuses an existing temp file as the resume point. A directory at the temp path is
	 * deleted; otherwise a new empty temp file is created, and null is returned if that throws.
	 */
	private File createFile(DownloadBean bean){
		File file = null;
		String path = bean.getFilePath();
		boolean deleteLast = (bean.isDeleteLast() > 0);
		String url = bean.getUrl();
		File filePath = new File(path);
		//先创建路径
		if(!filePath.exists()){
			if (!filePath.isDirectory()) {
				if(!filePath.mkdirs()){
					Log.e(TAG, "create dir fail");
				}
			}
		}
		//再创建文件
		String name = Utils.getFileNameFromUrl(url, bean.getFileName());
		File downloadFile = new File(path, name);
		if(downloadFile.exists() && deleteLast){
			downloadFile.delete();
		}

		File cacheFile = new File(path, name + TEMP_SUFFIX);
		if(cacheFile.exists()){
			if(cacheFile.isFile()){
				// The existing length becomes the resume offset, so a retry continues where the
				// last attempt stopped.
				breakPoint = (int)cacheFile.length();
				return cacheFile;
			}else{
				cacheFile.delete();
			}
		}

		try {
			cacheFile.createNewFile();
			file = cacheFile;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Leaves the runnable detached: the copy loop stops at its next check, pending messages are
	 * removed, and sendMsg, exception and sendDowning skip their sends because the handler is
	 * null. The handler calls this after every error and on DOWNLOAD_CANCEL.
	 */
	public void cancel(){
		downloadPercent = 0;
		breakPoint = 0;
		cancel = true;
		if(!Utils.isNull(mHandler)){
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
		listener = null;
	}
	
	class DownloadHandler extends RefreshHandler{

		public DownloadHandler(){
			super();
		}
		
		public DownloadHandler(Looper looper){
			super(looper);
		}
		
		/**
		 * Every error code becomes one onError call followed by cancel(). Out-of-space and
		 * checksum failure get their own texts, and every other error uses the network-error text.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!Utils.isNull(msg)){
				switch(msg.what){
				case DownloadErrorHelper.DOWNLOAD_OUT_OF_SPACE:
				case DownloadErrorHelper.DOWNLOAD_ERROR_MASK:
				case DownloadErrorHelper.DOWNLOAD_ERROR_UNKNOWN:
				case DownloadErrorHelper.DOWNLOAD_ERROR_WRITE_FILE:
				case DownloadErrorHelper.DOWNLOAD_ERROR_NET:
				case DownloadErrorHelper.DOWNLOAD_FILE_EXCEPTION:
					String errMsg = "下载更新失败，网络错误";
					int code = msg.what;
					if(msg.what == DownloadErrorHelper.DOWNLOAD_OUT_OF_SPACE){
						errMsg = "下載更新失敗，机器剩余空间不足";
					} else if (msg.what == DownloadErrorHelper.DOWNLOAD_FILE_EXCEPTION) {
						errMsg = "下载更新失败，文件校验不符";
					}
					if(listener != null){
						listener.onError(code, errMsg);
					}
					cancel();
					break;
				case DownloadErrorHelper.DOWNLOAD_START:
					downloadPercent = 0;
					if(listener != null){
						listener.onStart();
					}
					break;
				case DownloadErrorHelper.DOWNLOADING:
					downloadPercent = msg.arg1;
					if(listener != null){
						listener.onProgress(downloadPercent);
					}
					break;
				case DownloadErrorHelper.DOWNLOAD_CANCEL:
					cancel();
					break;
				case DownloadErrorHelper.DOWNLOAD_SUCCESS:
					if(listener != null){
						listener.onSuccess((File)msg.obj);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Called on the main thread by DownloadHandler, and only while a listener is set.
	 */
	public interface DownloadStateChanged{
		
		void onStart();
		
		void onProgress(int percent);
		
		void onSuccess(File file);
		
		void onError(int errorCode,String error);
	}
	
	/**
	 * Should be set before run() so the start message finds a listener; cancel() clears it.
	 */
	public void setOnDownloadStateChanged(DownloadStateChanged listener){
		this.listener = listener;
	}
	
}
