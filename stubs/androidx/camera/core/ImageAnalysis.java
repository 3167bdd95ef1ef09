/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

import java.util.concurrent.Executor;

/** The analysis use case: it hands camera frames to its analyzer (the stand-in camera delivers none). */
public final class ImageAnalysis extends UseCase
{
	public interface Analyzer
	{
		void analyze(ImageProxy image);
	}

	private final int backpressureStrategy;
	private Executor executor;
	private Analyzer analyzer;

	private ImageAnalysis(int backpressureStrategy)
	{
		this.backpressureStrategy = backpressureStrategy;
	}

	/**
	 * Only stored; never called with frames, unlike CameraX.
	 */
	public void setAnalyzer(Executor executor, Analyzer analyzer)
	{
		this.executor = executor;
		this.analyzer = analyzer;
	}

	public static final class Builder
	{
		private int backpressureStrategy;

		public Builder setBackpressureStrategy(int strategy)
		{
			this.backpressureStrategy = strategy;
			return this;
		}

		public ImageAnalysis build()
		{
			return new ImageAnalysis(backpressureStrategy);
		}
	}
}
