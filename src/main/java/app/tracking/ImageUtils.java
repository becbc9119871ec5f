/*
 * Turns camera frames into rotated bitmaps and writes JPEG photos. yuvToBitmap converts an NV21
 * frame into a bitmap rotated by the DeviceOrientation direction, mirrored for camera ids other
 * than 0. saveBitmap builds a bitmap from raw pixels, rotates and flips it, and can stamp a logo
 * and time before writing it. newImagePath supplies a file path under the public DCIM Camera
 * folder.
 */
package app.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.storage.DeviceOrientation;

public class ImageUtils {

	/**
	 * Resolved once when the class loads; newImagePath builds its file names under this directory.
	 */
	public static String dcimPath = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.getAbsolutePath();
	
	public static Bitmap yuvToBitmap(byte[] data, int width, int height,int cameraId) {
	    ByteArrayOutputStream stream = null;
	    
	    Bitmap image = null;
	    try {
	        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
	        stream = new ByteArrayOutputStream();
	        // The NV21 data is decoded by way of an in-memory JPEG at quality 80, so the resulting
	        // bitmap is lossy.
	        yuv.compressToJpeg(new Rect(0, 0, width, height), 80, stream);
	        byte[] buf = stream.toByteArray();
	        Bitmap decoded = BitmapFactory.decodeByteArray(buf, 0, buf.length);
	        
	        // Direction codes 0-3 pick the rotation; any other value leaves the matrix as the
	        // identity.
	        int rota = DeviceOrientation.getDirection();
	        Matrix m=new Matrix();
	        
	        System.out.println("-----------direction="+rota+"   cameraId="+cameraId);
	        if (cameraId ==0) {
				if(rota==0) {
					m.setRotate(0);
				} else if (rota==1) {
					m.setRotate(90);
					
				} else if(rota==2){
					m.setRotate(180);
				} else if (rota==3) {
					m.setRotate(-90);
				}
	        } else {
	        	
	        	if(rota==0) {
					m.setRotate(0);
				} else if (rota==1) {
					m.setRotate(-90);
					
				} else if(rota==2){
					m.setRotate(180);
				} else if (rota==3) {
					m.setRotate(90);
				}
	           // For non-zero camera ids, directions 1 and 3 rotate the opposite way, and a
	           // horizontal mirror is applied after the rotation.
	           m.postScale(-1, 1);	
	        }
	        image =Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),decoded.getHeight(), m, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (stream != null) {
	            try {
	            	stream.flush();
	            	stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	    // Null when any step above throws, for example when the JPEG cannot be decoded and decoded
	    // is null.
	    return image;
	}
	
	 public static String newImagePath(Context ctx) {
	    	File cacheDir;
	        String status = Environment.getExternalStorageState();
	        if (status.equals(Environment.MEDIA_MOUNTED)) {
	            cacheDir = ctx.getExternalCacheDir();
	        } else
	            cacheDir = ctx.getCacheDir();
	        String folderPath = cacheDir.getAbsolutePath();
	        
	        // The name is qm_ followed by the current millisecond time, so two calls within the
	        // same millisecond give the same path.
	        String filename =dcimPath+File.separator+"Camera"+File.separator+"qm_" +System.currentTimeMillis()+".jpeg";
	        
	        File file=new File(filename);
	        // Creates the Camera folder if it is absent; the file itself is not created here.
	        if(!file.getParentFile().exists()) {
	        	file.getParentFile().mkdirs();
	        }
	        return filename;
	}

	/**
	 * pixels must hold width*height*4 bytes (ARGB_8888) from its position, e.g. 1280x720 gives
	 * 3,686,400 bytes. If the file cannot be opened, nothing is written.
	 */
	public static void saveBitmap(String filePath, ByteBuffer pixels, int width, int height, int cameraId, Bitmap logoBitmap, boolean isHasTime) {
		BufferedOutputStream bufferOut = null;
		try {
			bufferOut = new BufferedOutputStream(new FileOutputStream(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ;
		}

		try {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		bmp.copyPixelsFromBuffer(pixels); 
		
		 int rota = DeviceOrientation.getDirection();
	        Matrix m=new Matrix();
	        
	        // Unlike yuvToBitmap, both camera branches use the same rotation: direction 0 gives
	        // 90, 1 gives 0, 2 gives -90 and 3 gives 180.
	        if (cameraId ==0) {
				if(rota==0) {
					m.setRotate(90);
				} else if (rota==1) {
					m.setRotate(0);
					
				} else if(rota==2){
					m.setRotate(-90);
				} else if (rota==3) {
					m.setRotate(180);
				}
	        } else {
	        	
	        	if(rota==0) {
					m.setRotate(90);
				} else if (rota==1) {
					m.setRotate(0);
					
				} else if(rota==2){
					m.setRotate(-90);
				} else if (rota==3) {
					m.setRotate(180);
				}
	           
	        }
	        
	        m.postScale(1, -1);
	        
			bmp =Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight(), m, true);
			
			if (logoBitmap != null) {
				int w = bmp.getWidth(), h = bmp.getHeight();  
			    Canvas canvas = new Canvas(bmp);
			    // Places the logo's top-left corner 150 pixels in from the right and bottom edges,
			    // for example at (570, 1130) for a 720x1280 result.
			    int offsetX = w - 150;
			    int offsetY = h - 150;
			    canvas.drawBitmap(logoBitmap, offsetX, offsetY, null);
				
				// The time is drawn only when a logo is given, at the logo's x and 70 pixels above
				// the bottom edge.
				if(isHasTime) {
				 	Paint paint = new Paint();
				    paint.setColor(Color.WHITE);
				    Date currentTime = new Date(System.currentTimeMillis());
					String formatTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(currentTime);
				
				    canvas.drawText(formatTime, offsetX, h - 70, paint);
				   
				}

			}
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bufferOut);
			// The bitmap is recycled only after compress returns; an exception skips this, while
			// finally still closes the stream.
			bmp.recycle();
		} finally {
			try {       
				bufferOut.close();
			} catch (IOException e) {
				// close failures are ignored
			}    
		}
	}
}
