/*
 * Recognises voice commands with PocketSphinx. The constructor copies the model assets on an
 * AsyncTask and builds a recognizer with one n-gram search, choosing Chinese or English models by
 * the device locale. Until that finishes, recognizer is null and start and stop only reset state.
 * Partial hypotheses are cut to their last word, skipped when the whole hypothesis is unchanged,
 * and mapped to CommandListener calls.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RecognizerUtil implements RecognitionListener {

	private static final String SEARCH_NAME = "plean";

	/**
	 * Written by the AsyncTask's background thread and read on callers' threads.
	 */
	private volatile SpeechRecognizer recognizer;
	private Thread stopThread;
	/**
	 * The last full hypothesis acted on. Start and stop reset it, so the same phrase can fire
	 * again in a new session.
	 */
	String lastStr;

	Context context;

	/**
	 * Partial results that arrive while this is false are dropped, including those still coming
	 * after stopRecognize.
	 */
	boolean isListening;

    public RecognizerUtil(final Context context) {
		this.context = context;

		lastStr = null;

		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					Assets assets = new Assets(context);
					// Copies the bundled model files to a directory on the device and returns that
					// directory.
					File assetDir = assets.syncAssets();
					setupRecognizer(assetDir);
				} catch (Exception e) {
					e.printStackTrace();
					// The exception is returned to onPostExecute, which logs it on the main
					// thread; recognizer then stays null.
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				if (result != null) {
					Log.d("RecognizerUtil", "result=" + result);
				}
			}
		}.execute();
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	public CommandListener commandListener = null;

	private void setupRecognizer(File assetsDir) throws IOException {
		String language = "en";
		// Model files are read from assetsDir/<language>: text.dic for the dictionary, text.lm for
		// the language model, and the folder itself for the acoustic model.
		if (isZh(context)) {
			language = "zh";
		}
		Log.d("RecognizerUtil",
				"setDictionary="
						+ new File(assetsDir, "/" + language + "/text.dic")
								.getAbsolutePath());
		// Published only once its search is added, so startRecognize never sees it half set up.
		SpeechRecognizer recognizer = SpeechRecognizerSetup
				.defaultSetup()
				.setAcousticModel(new File(assetsDir, language))
				.setDictionary(new File(assetsDir, "/" + language + "/text.dic"))
				.setRawLogDir(assetsDir)
				.getRecognizer();
		recognizer.addListener(this);

		// Create n-gram search over the command language model
		File digitsplay = new File(assetsDir, "/" + language + "/text.lm");
		recognizer.addNgramSearch(SEARCH_NAME, digitsplay);
		this.recognizer = recognizer;
	}

	private boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Matches the language code "zh" from any Chinese locale.
		return language.endsWith("zh");
	}

	public void startRecognize() {
		if (recognizer != null) {
			Log.d("RecognizerUtil", "startRecognize");
			// A stop still running on its thread would end this new session, so it finishes first.
			if (stopThread != null) {
				try {
					stopThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// SEARCH_NAME must match the name registered with addNgramSearch in setupRecognizer.
			recognizer.startListening(SEARCH_NAME);
			isListening = true;
		}
		lastStr = null;
	}

	public void stopRecognize() {
		if (recognizer != null) {
			Log.d("RecognizerUtil", "stopRecognize");
			// recognizer.stop() runs on its own thread so the caller isn't blocked; the thread is
			// kept so startRecognize can wait for it.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					recognizer.stop();
				}
			});
			th.start();
			stopThread = th;
		}
		isListening = false;
		lastStr = null;
	}

	public void exitRecognize() {
		Log.d("RecognizerUtil", "exitRecognize");
		if (recognizer != null) {
			// The recognizer is shut down but the field keeps it, so later start or stop calls
			// still reach it.
			recognizer.cancel();
			recognizer.shutdown();
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		Log.d("RecognizerUtil", "-----onBeginningOfSpeech-----");
	}

	@Override
	public void onEndOfSpeech() {
        Log.d("RecognizerUtil", "-----onEndOfSpeech-----");
        
	}

	@Override
	public void onPartialResult(Hypothesis hypothesis) {
		if (hypothesis == null){
			Log.e("RecognizerUtil", "hypothesis == null");
			return;
		}
		String b = hypothesis.getHypstr();
		if(!isListening){
			Log.e("RecognizerUtil", "!isListening");
			return;
		}

		if ((this.commandListener != null)) {
			if(b==null){
				Log.e("RecognizerUtil", "b == null");
				return;
			}
			// Partial hypotheses repeat while audio continues. Comparing the full string stops an
			// unchanged hypothesis from firing a command twice.
			if(b.equals(lastStr)){

				Log.e("RecognizerUtil", "b.equals(lastStr)");
				return;
			}
			lastStr = b;
			// 只取最后一个词
			int index = b.lastIndexOf(" ");
			if (index != -1) {
				b = b.substring(index + 1);
			}
			Log.d("RecognizerUtil", "onPartialResults: " + b);

			// Each English keyword and its Chinese counterpart lead to the same call; any other
			// word is ignored.
			switch (b) {
			case "FORWARD":
			case "向前进":
				commandListener
						.flyTo(commandListener.front, b);
				break;
			case "向后退":
			case "BACKWARD":
				commandListener.flyTo(
						commandListener.back, b);
				break;
			case "左侧飞":
			case "TURNLEFT":
				commandListener.flyTo(
						commandListener.left, b);
				break;
			case "右侧飞":
			case "TURNRIGHT":
				commandListener.flyTo(
						commandListener.right, b);
				break;
//			  推高(起飞)
			case "起飞":
			case "TAKEOFF":
				commandListener.flyUp(b);
				break;
			case "下降":
			case "LAND":
				commandListener.flyDown(b);
				break;
			}
			
		} else {
			Log.e("RecognizerUtil", "commandListener == null");
		}
	}

	@Override
	public void onResult(Hypothesis hypothesis) {
        // Final results are only logged; commands come from partial results alone.
        Log.d("RecognizerUtil", "-----onResult-----");
	}

	@Override
	public void onError(Exception e) {
        Log.d("RecognizerUtil", "-----Exception-e----");
	}

	@Override
	public void onTimeout() {
		Log.d("RecognizerUtil", "-----onTimeout-----");
	}
}
