/*
 * Paces frames: each nextFrameDelay call returns the wait that keeps frames at least 1/framerate
 * apart, and 0 on the first call.
 */
package com.belvelia.wu.wmau;

/**
 * ライブビュー画像取得の間隔を設定のフレームレートに合わせる.
 */
public class FPSManager {

	private final long frameIntervalNanos;
	private long lastFrameTime = 0L;

	/**
	 * @param framerate 1秒あたりのフレーム数 (1～30)
	 */
	public FPSManager(int framerate) {
		frameIntervalNanos = 1000000000L / framerate;
	}

	/**
	 * 次のフレームまで待つ時間を返す.
	 * @return 前のフレームからフレーム間隔に満たない残りの時間 (ナノ秒)
	 */
	public long nextFrameDelay() {
		long now = System.nanoTime();
		long wait = 0L;
		if (lastFrameTime != 0L) {
			wait = Math.max(0L, frameIntervalNanos - (now - lastFrameTime));
		}
		// Stores the planned frame time, now plus wait, so the next interval counts from that
		// point.
		lastFrameTime = now + wait;
		return wait;
	}
}
