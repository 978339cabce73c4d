/*
 * Builds the photo and video folder paths under external storage, creates the folders, lists their
 * files by name in descending order and names new captures by timestamp. savePhoto calls use() on
 * a pooled frame and then hands it to a worker thread. That thread decodes the JPEG bytes, can
 * rotate the image 180 degrees, resizes it to 640x480 and writes it at JPEG quality 100. It sends
 * message 0 to the handler once the file is written. Every path the thread takes ends with free()
 * on the frame.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtil
{
	/**
	 * Computed once when the class loads; getFilesInFolder and savePhoto read the field on each
	 * call, so reassigning it redirects both.
	 */
	public static String PHOTO_PATH = Environment.getExternalStorageDirectory()
			.getPath()
			+ File.separator
			+ "SIMREX FPV"
			+ File.separator + "Photo";
	public static String VIDEO_PATH = Environment.getExternalStorageDirectory()
			.getPath()
			+ File.separator
			+ "SIMREX FPV"
			+ File.separator + "Video";
	/**
	 * Names have one-second resolution, so two photos taken in the same second get the same
	 * filename, and savePhoto then skips the second one.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss", Locale.CHINA);

	/**
	 * mkdirs also creates any missing parent folder; its boolean result is not checked.
	 */
	public static void checkAndCreateFolder()
	{
		File photoPath = new File(PHOTO_PATH);
		File videoPath = new File(VIDEO_PATH);
		if (!photoPath.exists())
		{
			Log.e("photo folder", "not exist");
			photoPath.mkdirs();
		} else
			Log.e("photo folder", "already exist");

		if (!videoPath.exists())
		{
			Log.e("video folder", "not exist");
			videoPath.mkdirs();
		} else
			Log.e("video folder", "already exist");
	}

	// type: 0 为照片，其他为视频
	public static String[] getFilesInFolder(int type)
	{
		String folderPath;
		// Any type other than 0 selects the video folder.
		if (type == 0)
			folderPath = PHOTO_PATH;
		else
			folderPath = VIDEO_PATH;

		File folder = new File(folderPath);
		// A missing folder gives null, not an empty array, so callers must check for it.
		if (!folder.exists())
			return null;

		String[] list = folder.list((type == 0) ? new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".jpg") || filename.endsWith(".jpeg");
			}
		} : new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".avi");
			}
		});

		// Arrays.asList is a view backed by list, so the sort below reorders list itself.
		List<String> slist = Arrays.asList(list);
		// 字典排序
		Collections.sort(slist, new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				return (a.compareTo(b));
			}
		});

		list = slist.toArray(new String[0]);
		String[] fileList = new String[list.length];
		// Walks the ascending array backwards, so [a, b, c] becomes [dir/c, dir/b, dir/a]. With
		// the zero-padded timestamp names this puts the newest file first.
		for (int i = list.length - 1, n = 0; i >= 0; i--, n++)
		{
			fileList[n] = folderPath + "/" + list[i];
		}
		return fileList;
	}

	// type: 0 为照片，1 为视频
	public static String generateFilename(int type)
	{
		StringBuilder filename = new StringBuilder();

		// 0 gives PIC_<time>.jpg, 1 gives REC_<time>.avi, and any other value gives an empty
		// string.
		switch (type)
		{
		case 0:
			filename.append("PIC_");
			filename.append(dateFormat.format(new Date()));
			filename.append(".jpg");
			break;
		case 1:
			filename.append("REC_");
			filename.append(dateFormat.format(new Date()));
			filename.append(".avi");
		default:
			break;
		}
		return filename.toString();
	}

	public static void savePhoto(final FrameBufferPool.FrameBuffer photo,
			final boolean reverse, final Handler handler)
	{
		// 生成文件名
		final String filename = generateFilename(0);
		// The use() here is matched by exactly one free() in the thread, whichever branch runs.
		photo.use();

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				File f = new File(PHOTO_PATH + File.separator + filename);
				Log.d("File", "f: " + f);
				// If a file of the same name already exists, nothing is written and no message is
				// sent; the frame still goes back to its pool.
				if (!f.exists())
				{
					Log.d("File", "f:123132 =  " + f);
					try
					{
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);

						Bitmap bm = BitmapFactory.decodeByteArray(
								photo.bytes(), 0, photo.size());
						// If decoding fails, no message is sent and the empty file created above
						// stays on disk.
						if (bm == null)
						{
							fos.close();
							return;
						}

						// 480P的照片
						if (reverse)
						{
							Matrix matrix = new Matrix();
							matrix.postRotate(180);
							Bitmap bmReverse = Bitmap.createBitmap(bm, 0, 0,
									bm.getWidth(), bm.getHeight(), matrix, true);

							Bitmap bmAfterCrop = ImageUtil.resize(bmReverse, 640, 480);
							// The rotated copy is recycled as soon as the resized bitmap exists;
							// the decoded original is recycled after the write.
							bmReverse.recycle();
							bmAfterCrop.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
							bmAfterCrop.recycle();
							bm.recycle();

						} else
						{
							Bitmap bmAfterCrop = ImageUtil.resize(bm, 640, 480);

							bmAfterCrop.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
							bmAfterCrop.recycle();
							bm.recycle();
						}
						// Reached only after a successful write, so message 0 signals that a photo
						// was saved.
						handler.obtainMessage(0).sendToTarget();

					} catch (IOException ioe)
					{
						ioe.printStackTrace();
						// Removes a partly written file so a failed save leaves nothing behind.
						if (f.exists())
							f.delete();
					} finally
					{
						photo.free();
					}
				} else
				{
					photo.free();
				}
			}
		};
		t.start();
	}
}
