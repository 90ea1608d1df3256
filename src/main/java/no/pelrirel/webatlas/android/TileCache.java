/*
 * Tiles move through two stages. fetchTileImage puts a tile on the local queue, and startLoad
 * submits a local fetch task to a single-thread executor. When a task reports back through
 * onImageReceived, a local miss goes to the web queue and is picked up by startURLFetch, except
 * for "mbtiles" requests, which stop there. onFinishedTask frees a slot and pulls the next tile
 * from the matching queue. The static helpers measure or delete the on-disk cache directory.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the fetching of local and remote tiles and keeping the cache up to date on the sd card.
 */
class TileCache implements AsyncImageLoader.AsyncImageCallback {

	/**
	 * These caps limit how many tasks can be submitted and not yet reported back through
	 * onFinishedTask; the counters below track that number for each stage.
	 */
	private static int MAXTHREADS = 4;
	private static int MAXLOCALTHREADS = 4;

	private int currentThreads = 0;
	private int currentLocalThreads = 0;

	private Vector<WAMapTile> tileQueue;
	private Vector<WAMapTile> tileLocalQueue;
	private ArrayList<String> UrlsInQueue;

	ExecutorService exec = Executors.newFixedThreadPool(2);
	ExecutorService execLocal = Executors.newFixedThreadPool(1);

	public TileCache() {
		tileQueue = new Vector<WAMapTile>();
		tileLocalQueue = new Vector<WAMapTile>();
		UrlsInQueue = new ArrayList<String>();
	}

	public boolean isTileUrlInQueue(String url) {
		if (UrlsInQueue.contains(url)) {
			return true;
		} else {
			return false;
		}
	}

	public void fetchTileImage(WAMapTile tile) {
		synchronized (tileLocalQueue) {
			tileLocalQueue.add(tile);
		}
		startLoad();
	}

	private void startLoad() {

		// The size check outside the lock is only a quick pre-test. It is repeated inside the lock
		// because another thread can empty the queue in between. The tile is taken from the end of
		// the queue, so the most recently requested tile loads first.
		if (currentLocalThreads < MAXLOCALTHREADS && tileLocalQueue.size() > 0) {
			synchronized (tileLocalQueue) {
				if (tileLocalQueue.size() > 0) {
					currentLocalThreads++;
					WAMapTile tile = tileLocalQueue.remove(tileLocalQueue
							.size() - 1);
					execLocal.submit(new ImageLocalFetchTask(tile, tile
							.getTileID(), this));
				}
			}
		}

	}

	private void startURLFetch() {
		if (currentThreads < MAXTHREADS && tileQueue.size() > 0) {
			synchronized (tileQueue) {
				if (tileQueue.size() > 0) {
					currentThreads++;
					WAMapTile tile = tileQueue.remove(tileQueue.size() - 1);
					exec.submit(new ImageFetchTask(tile, tile.getTileID(), this));
				}
			}
		}
	}

	/**
	 * This drops tiles that have not started yet. A task already submitted to an executor still
	 * runs and still calls back.
	 */
	public void removeFromQueue(WAMapTile tile) {
		synchronized (tileQueue) {
			tileQueue.remove(tile);
		}
		synchronized (tileLocalQueue) {
			tileLocalQueue.remove(tile);
		}

	}

	@Override
	public void onImageReceived(WAMapTile tile, String url, Bitmap bm,
			Boolean isLocal) {
		// The bitmap is set only when the result's url equals the tile's current getTileID; a
		// result with any other url is not applied to the tile.
		if (url.equals(tile.getTileID()))
			tile.setImage(bm);

		// URL not found in local cache
		if (isLocal && bm == null) {
			// Don't make web fetch request if tile type is MBtiles
			if (tile.getTileRequest()!=null && tile.getTileRequest().getType()!=null
					&& tile.getTileRequest().getType().equals("mbtiles")) {
				return;
			}
			synchronized (tileQueue) {
				tileQueue.add(tile);
			}

			startURLFetch();
		} else {
			// After a local hit, or after any web result, the local pipeline is kept moving by
			// starting the next local load.
			startLoad();
		}

	}

	@Override
	public void onFinishedTask(boolean isLocal) {
		// Each finished task decrements its own counter once and then immediately tries to start
		// the next task of the same kind, so a freed slot is refilled.
		if (!isLocal) {
			synchronized (tileQueue) {
				currentThreads--;
			}
			startURLFetch();
		} else {
			synchronized (tileLocalQueue) {
				currentLocalThreads--;
			}
			startLoad();
		}
	}

	/**
	 * Walks the tree with an explicit stack instead of recursion and adds up the lengths of
	 * regular files only. A missing or unreadable directory yields null from listFiles and is
	 * skipped, so a missing root gives 0.
	 */
	public static long getCacheSize() {
		File dir = new File("/sdcard/webatlas/");
		long result = 0;

		Stack<File> dirlist = new Stack<File>();
		dirlist.clear();

		dirlist.push(dir);

		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();

			File[] fileList = dirCurrent.listFiles();
			// Missing or unreadable directory
			if (fileList == null)
				continue;
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory())
					dirlist.push(fileList[i]);
				else
					result += fileList[i].length();
			}
		}
		return result;
	}

	/**
	 * Children are deleted first because File.delete cannot remove a non-empty directory. A
	 * non-directory argument is left untouched.
	 */
	public static void DeleteRecursive(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					DeleteRecursive(temp);
				} else {
					temp.delete();
				}
			}

			dir.delete();
		}
	}

	/**
	 * The rm process is started but not waited for, so the files may still exist when this
	 * returns.
	 */
	public static void deleteBySystemCall(String path) {

		File file = new File(path);
		if (file.exists()) {
			String[] deleteCmd = { "rm", "-r", path };
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd);
			} catch (IOException e) {
			}
		}
	}
}
