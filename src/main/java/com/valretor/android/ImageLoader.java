/*
 * Loads images for ImageViews by URL, trying an in-memory LruCache first, then a local copy, then
 * the network. displayImg shows a cache hit at once. On a miss it submits a LoadBitmapRunnable to
 * a fixed pool of three threads, unless setmIsBusy(true) is in effect. Each bitmap that is decoded
 * locally or downloaded is put into the cache under its URL. Results are shown through showBitmap,
 * which posts to the UI thread of the ImageView's Activity.
 */
package com.valretor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class ImageLoader {

	//判断是否有SD卡
	private boolean isExsit = false;
	//线程池
	private ExecutorService mExecutorService;
	/**
	 * Keyed by image URL; capacity and entry sizes are both in bytes, as counted by sizeOf below.
	 */
	private LruCache<String,Bitmap> mLrcCache;
	//判断Listview是否在滑动
	private boolean mIsBusy = false;
	
	public ImageLoader(){
		//创建线程池
		mExecutorService = Executors.newFixedThreadPool(3);
		//判断sd卡是否插入
		isExsitSD();
		//初始化LruCache
		initLrcCache();
	}
	
	
	/**
	 * Called only from the constructor, so the storage state is read once per loader and later
	 * mount changes are not seen.
	 */
	private void isExsitSD(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			isExsit = true;
		}else{
			isExsit = false;
		}
	}
	
	/**
	 * While true, displayImg still shows cached bitmaps but starts no load on a miss, and nothing
	 * is queued to retry that view later.
	 */
	public void setmIsBusy(boolean mIsBusy) {
		this.mIsBusy = mIsBusy;
	}
	
	/**
	 * 初始化LruCache
	 */
	private void initLrcCache(){
		//获取最大的内存空间
		int maxMemory =  (int)Runtime.getRuntime().maxMemory();
		// The heap limit is only logged; the cache capacity below is a fixed byte count.
		log("maxMemory="+maxMemory);
		//缓存空间
		int mCacheSize = 5120000;
		// Capacity 5,120,000 bytes: for example, a 100×100 bitmap at 4 bytes per pixel counts
		// 40,000, so about 128 of them fit before the least recently used are evicted.
		mLrcCache = new LruCache<String, Bitmap>(mCacheSize){
			@Override
			protected int sizeOf(String key, Bitmap value) {
				//在每次存入缓存的时候调用
				int size = 0;
				// Bitmap.getByteCount exists only from API 12, so older versions compute the same
				// count as row bytes times height.
				if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB_MR1){
					size = value.getRowBytes()*value.getHeight();
					log("size = "+size);
				}else{
					size = value.getByteCount();
					log("size = "+size);
				}
				return size;
			}
		};
	}
	
	
	/**
	 * 显示图片
	 */
	public void displayImg(String imgUrl,ImageView imageView){
        // A cache hit is shown synchronously on the calling thread; a miss hands the work to the
        // pool.
        Bitmap bitmap = getBitmapFromCache(imgUrl);
        
        if(bitmap != null){
            showBitmap(imageView,bitmap,imgUrl);
        }else{
        	//判断ListView是否在滚动
        	if(!mIsBusy){
        		LoadBitmapRunnable loadBitmapRunnable = new LoadBitmapRunnable(imageView,imgUrl);
        		mExecutorService.submit(loadBitmapRunnable);
        	}
        }
    }
	
	/**
	 * 加载图片到imageView上
	 */
	private void showBitmap(ImageView imageView ,Bitmap bitmap ,String imgUrl){
		//判断生成bitmap对象的URL地址 和 要显示ImageView的URL地址是否一致
		if(imgUrl.equals(imageView.getTag().toString())){
			// Reached only when the view's tag string equals this URL, so a recycled view that now
			// carries another URL keeps its newer image. The view's context must be an Activity
			// for the cast below.
			DisplayImgRunnable displayImgRunnable = new DisplayImgRunnable(imageView, bitmap);
        	Activity aty = (Activity)imageView.getContext();
        	aty.runOnUiThread(displayImgRunnable);
		}
	}
	
	/**
	 * 添加图片到内存
	 * @param bitmap
	 * @param urlStr
	 */
	private void addBitmapToCache(Bitmap bitmap ,String urlStr){
		mLrcCache.put(urlStr, bitmap);
	}
	
	/**
	 * 从内存LruCache中获取图片
	 * @param imgUrl
	 */
	private Bitmap getBitmapFromCache(String imgUrl){
		return mLrcCache.get(imgUrl);
	}
	
	/**
	 * 获取本地bitmap对象
	 * @param imgUrl
	 */
	public Bitmap getBitmapFromLocal(String imgUrl){
		// Decodes the local copy stored for this URL with the bounds 100, 100 and caches it;
		// returns null when BitmapUtil yields none.
		Bitmap bitmap = BitmapUtil.getBitmap(imgUrl, 100, 100);
		if(bitmap != null){
			//添加图片到Lrucache缓存
			addBitmapToCache(bitmap, imgUrl);
		}
		return bitmap;
	}
	
	
	/**
	 * 方法描述：从网络中获取图片
	 */
	public Bitmap getBitmapFromNetwork(String imgUrl){
		HttpURLConnection conn;
		Bitmap bitmap = null;
		try {
			// With storage mounted, the stream is written to a file keyed by the URL and decoded
			// from there, so later getBitmapFromLocal calls find it. Otherwise the stream is
			// decoded directly. Both paths use 8-second connect and read timeouts.
			if(isExsit){
				URL url = new URL(imgUrl);
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(8*1000);
				conn.setReadTimeout(8*1000);
				BitmapUtil.saveBitmap(conn.getInputStream(), imgUrl);
				bitmap = BitmapUtil.getBitmap(imgUrl, 100, 100);
			}else{
				URL url = new URL(imgUrl);
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(8*1000);
				conn.setReadTimeout(8*1000);
				bitmap = BitmapUtil.makeBitmap(conn.getInputStream());
			}
			//添加图片到Lrucache缓存
			if(bitmap != null){
				addBitmapToCache(bitmap,imgUrl);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is null when the URL is malformed, the connection fails or the data does not
		// decode, and nothing is cached then.
		return bitmap;
	}

    
    /**
	 * 内部类：在一条线程中把图片输入流保存到本地
	 */
	public class SaveImageThread extends Thread{
		
		/**
		 * Holds the stream and URL until run passes them to BitmapUtil.saveBitmap on this thread.
		 */
		private InputStream is;
		private String imgUrl;
		
		public SaveImageThread(InputStream is ,String imgUrl){
			this.is = is;
			this.imgUrl = imgUrl;
		}
		
		@Override
		public void run() {
			BitmapUtil.saveBitmap(is,imgUrl);
		}
	}
	
	/**
	 * Runs on the pool. It tries the local copy when storage is mounted and falls back to the
	 * network on null. Both getters cache what they return, so the next displayImg for this URL is
	 * a cache hit.
	 */
	private class LoadBitmapRunnable implements Runnable{
		private ImageView imageView;
		private String imgUrl;
		public LoadBitmapRunnable(ImageView mImageView , String mImgUrl) {
			this.imageView = mImageView;
			this.imgUrl = mImgUrl;
		}
		@Override
		public void run() {
			Bitmap bitmap = null;
        	if(isExsit){
        		bitmap = getBitmapFromLocal(imgUrl);
        	}
        	if(bitmap != null){
        		showBitmap(imageView ,bitmap ,imgUrl);
        	}else{
        		bitmap = getBitmapFromNetwork(imgUrl);
        		if(bitmap != null){
        			showBitmap(imageView ,bitmap ,imgUrl);
        		}
        	}
		}
	}
	
	/**
	 * 方法描述：显示bitmap的线程
	 *
	 */
	class DisplayImgRunnable implements Runnable{
		/**
		 * Posted through runOnUiThread so that setImageBitmap runs on the UI thread.
		 */
		private ImageView imageView;
		private Bitmap bitmap;
		public DisplayImgRunnable(ImageView imageView ,Bitmap bitmap){
			this.imageView = imageView;
			this.bitmap = bitmap;
		}
		@Override
		public void run() {
			imageView.setImageBitmap(bitmap);
		}
	}
	

	/**
	 * Prints to standard output with "ImageLoader" directly followed by the value, with no
	 * separator.
	 */
	public void log(Object o){
		System.out.println("ImageLoader"+o);
	}
}
