/*
 * Loads images by URL, looking first in an in-memory LruCache, then in a file in the SD-card cache
 * folder, and otherwise downloading on a new thread. loadDrawable returns a Drawable at once when
 * memory or disk holds it, and returns null when a download starts. The downloaded result then
 * arrives through ImageCallback on the thread that called loadDrawable. A download goes through
 * loadImageFromUrl, which passes the open connection to saveGifBitmap. That method either decodes
 * the response directly or saves it with copyStream and decodes the saved file. The memory cache
 * and the file name both use the key that Md5Util.md5 returns for the URL.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageLoader {

	/**
	 * Receives the result of a background load. imageDrawable is null when the download failed,
	 * and imageUrl carries the cache key from Md5Util.md5, not the requested URL.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	// 使用缓存来加载相应图片
	private LruCache<String, Drawable> imageCache;

	public AsyncImageLoader() {
		// maxMemory is converted to KB so that the cache capacity and sizeOf use the same unit.
		// For example, a 64 MB heap gives 65536 KB and a cache of 8192 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// 使用最大可用内存值的1/8作为缓存的大小。
		int cacheSize = maxMemory / 8;
		imageCache = new LruCache<String, Drawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, Drawable drawable) {
				// Every value put in the cache must be a BitmapDrawable or this cast throws.
				// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so 400*100/1024 = 39.
				// Integer division makes images under 1 KB count as 0.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitMap = bitmapDrawable.getBitmap();
				// 单位与缓存大小一致(KB)
				return bitMap != null && !bitMap.isRecycled() ? bitMap
						.getRowBytes() * bitMap.getHeight() / 1024 : 0;
			}
		};
	}

	public Drawable loadDrawable(final String imageUrl,
			final Context context, final boolean isSaveIcon,
			final ImageCallback callback) {
		// The key is computed once and used for the cache lookup, the disk file name and the
		// callback.
		final String md5Url = Md5Util.md5(imageUrl);
		if (imageCache.get(md5Url) != null) {
			return imageCache.get(md5Url);
		}else{
			// A disk hit is decoded and returned synchronously but is not put into the memory
			// cache, so the next call reads the file again.
			if (FolderOper.isExistSdcard(context)) {
				File file = new File(HctConstants.DEFAULT_ROOT_PATH
						+ "/hct/gree/sales_service/cache/"
						+ md5Url);
				if(file.exists()){
					DecodeBitmapUtil bitmapUtil = new DecodeBitmapUtil();
					Bitmap bitmap = bitmapUtil.decodeBitmap(file.getAbsolutePath());
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					return bd;
				}
			}
		}
		

		// new Handler() binds to the calling thread's Looper, so loadDrawable must be called from
		// a thread that has one, such as the UI thread; the callback then runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded((Drawable) msg.obj, md5Url);
			}
		};

		// Each call that misses both caches starts its own thread, so repeated calls for one URL
		// before the first finishes each download it.
		if (imageCache.get(md5Url) == null) {
			new Thread() {
				@Override
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl, md5Url, context,isSaveIcon);
					if (md5Url != null && drawable != null)
						imageCache.put(md5Url, drawable);
					// The message is sent even when drawable is null, so the callback also hears
					// about failures.
					handler.sendMessage(handler.obtainMessage(0, drawable));
				}
			}.start();
		}
		// A null return tells the caller to wait for the callback.
		return null;
	}

	/**
	 * Derives the file name from the URL with Md5Util.md5, the same key loadDrawable uses.
	 */
	protected Drawable loadImageFromUrl(final String imageUrl,
			final Context context, final boolean isSaveIcon) {
		String saveFilePath = Md5Util.md5(imageUrl);
		return loadImageFromUrl(imageUrl,saveFilePath,context,isSaveIcon);
	}

	protected Drawable loadImageFromUrl(final String imageUrl, String savePhotoName,
			final Context context, final boolean isSaveIcon) {
		Drawable drawable = null;
		try {	
			// The literal strings "null" and "" count as no image and return null without a
			// request.
			if(!imageUrl.equals("null") && !imageUrl.equals("")){
				URL url = new URL(imageUrl);
				HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();	
				 httpcon.setRequestProperty( "User-Agent", "NetFox" );	
				 httpcon.setRequestProperty( "Accept-Encoding", "identity" );		  			 
				 // Only the connect timeout is set here; reading the body has no timeout.
				 httpcon.setConnectTimeout( 30 * 1000 ); // 30 seconds
				httpcon.connect();
				drawable  = saveGifBitmap(savePhotoName, context, isSaveIcon, httpcon);
			}			
		} catch (Exception e) {
			File iconFile = new File(HctConstants.DEFAULT_ROOT_PATH
					+ "/hct/gree/sales_service/cache/" + savePhotoName);
			if (iconFile.exists()) {
				iconFile.delete();
			}
			e.printStackTrace();
		}
		return drawable;
	}
	
	/**
	 * Copies in to out in 1 KB reads and returns true only when the byte count equals
	 * httpContentLength. It closes both streams, so callers must not use them afterwards.
	 */
	public static boolean copyStream(int httpContentLength, InputStream in, 
            OutputStream out) throws IOException 
    { 
       BufferedInputStream bin = new BufferedInputStream(in); 
       BufferedOutputStream bout = new BufferedOutputStream(out); 
        
       byte[] buf = new byte[1024]; 
       int len = 0; 
       int tmp = 0;
       while ((len = bin.read(buf)) > 0) 
       { 
    	   tmp += len;
           bout.write(buf, 0, len);        
       } 
       boolean bComplete = false;
       // When the server sends no length, getContentLength gives -1, which never equals the count,
       // so the copy is treated as incomplete.
       if(tmp==httpContentLength){
    	   bComplete = true;
       }
       bout.flush(); 
       out.flush(); 
       bin.close(); 
       in.close(); 
       bout.close(); 
       out.close(); 
       return bComplete;
    } 

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Stream and file errors propagate to loadImageFromUrl, which deletes the cache file.
	 */
	private Drawable saveGifBitmap(String savePhotoName, Context context,
			final boolean isSaveIcon, HttpURLConnection httpcon)
			throws Exception {

		InputStream is = httpcon.getInputStream();
		// When the image is not cached on the SD card it is decoded straight from the response.
		if (!isSaveIcon || !FolderOper.isExistSdcard(context)) {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap != null ? new BitmapDrawable(bitmap) : null;
		}
		// With caching on, the image is decoded from the saved file once it is complete.
		try {
			// A failure to create the folder is only logged; the FileOutputStream below then
			// throws and the load fails.
			FolderOper
					.createSDCardDir("/hct/gree/sales_service/cache/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File file = new File(HctConstants.DEFAULT_ROOT_PATH
				+ "/hct/gree/sales_service/cache/"
				+ savePhotoName);
		boolean bComplete = copyStream(httpcon.getContentLength(),is,new FileOutputStream(file));
		// An incomplete copy is deleted, so the disk check in loadDrawable only finds files whose
		// length matched.
		if(bComplete){
			DecodeBitmapUtil bitmapUtil = new DecodeBitmapUtil();
			Bitmap bitmap = bitmapUtil.decodeBitmap(file.getAbsolutePath());
			BitmapDrawable bd = new BitmapDrawable(bitmap);		
			return bd;
		}else{
			if(!bComplete&&file.exists()){
				file.delete();
			}
		}
		return null;
	}

	/**
	 * Decodes the whole response with Drawable.createFromStream. When isSaveIcon is set and the SD
	 * card exists, it re-encodes the image as PNG into the cache folder. The cast assumes the
	 * decoded drawable is a BitmapDrawable.
	 */
	private Drawable savePngBitmap(String savePhotoName, Context context,
			final boolean isSaveIcon, HttpURLConnection httpcon)
			throws IOException, FileNotFoundException {
		Drawable drawable = Drawable.createFromStream(httpcon.getInputStream(),
				"src");
		if (drawable != null) {
			if (isSaveIcon) {
				if (FolderOper.isExistSdcard(context)) {
					try {
						FolderOper
								.createSDCardDir("/hct/gree/sales_service/cache/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					File iconFile = new File(HctConstants.DEFAULT_ROOT_PATH
							+ "/hct/gree/sales_service/cache/"
							+ savePhotoName);
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitMap = bitmapDrawable.getBitmap();
					BufferedOutputStream stream = new BufferedOutputStream(
							new FileOutputStream(iconFile));
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bitMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.flush();
					stream.close();
				}
			}
		}
		return drawable;
	}

	/**
	 * Reads is to its end in 4096-byte chunks and returns the bytes as one array. It leaves the
	 * stream open for the caller to close.
	 */
	private byte[] getByte(InputStream is) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int count = -1;
		while ((count = is.read(data, 0, BUFFER_SIZE)) != -1)
			outStream.write(data, 0, count);
		return outStream.toByteArray();
	}

	public void clearCache() {
		// Empties the cache; the loader stays usable for later loadDrawable calls.
		if (imageCache != null && imageCache.size() != 0) {
			if (imageCache.size() > 0) {
				imageCache.evictAll();
			}
		}
	}
}
