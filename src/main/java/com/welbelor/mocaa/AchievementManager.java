/*
 * Wraps the Play Games achievements client so that each SDK call either reports a connection
 * failure at once or forwards the client task's outcome to an optional listener. initialize must
 * run first, because getClient reads the connector and activity it stores. unlock, setSteps and
 * incrementSteps all go through runCall, which maps the task's outcome to result code 1 or a
 * connection-failure code. show is the one two-step flow: it parks its listener in
 * pendingListener, starts the achievements screen, and finishes only when the host activity
 * forwards onActivityResult with the matching request code, or when fetching the screen's intent
 * fails.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;

public class AchievementManager {

	// request code of the achievements screen
	private static final int REQUEST_ACHIEVEMENTS = 2142;

	/**
	 * Used by getClient and to start the achievements screen; show replaces it with the caller's
	 * activity on each call.
	 */
	private Activity activity = null;
	private GameServiceConnector connector = null;
	/**
	 * Set only by show and cleared in finishShow. A second show before the first finishes
	 * overwrites it, so the earlier listener is never called.
	 */
	private MocaaListener.ApiListener pendingListener = null;

	/**
	 * Returns null when the connector reports no connection, and every caller treats null as a
	 * connection failure. Calling anything before initialize leaves connector null and throws
	 * here.
	 */
	private AchievementsClient getClient(){
		return this.connector.isConnected() ? PlayGames.getAchievementsClient(this.activity) : null;
	}

	/**
	 * The field is cleared before the callback runs, so a listener that calls show again keeps its
	 * newly parked listener. checkSignedOutOnUI runs on every finish, failures included.
	 */
	private void finishShow(int resultCode) {
		MocaaListener.ApiListener callbackReference = this.pendingListener;
		this.pendingListener = null;

		this.connector.checkSignedOutOnUI();

		if (null != callbackReference) {
			callbackReference.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
		}
	}

	public AchievementManager initialize (Activity activity, GameServiceConnector connector) {
		this.activity = activity;
		this.connector = connector;

		return this;
	}

	/**
	 * Lets each public method supply only the client request, while runCall owns the connection
	 * check and the result mapping.
	 */
	public interface ClientCall<T> {
		Task<T> onExecute(AchievementsClient instance);
	}

	/**
	 * The task's result value is ignored; only success or failure reaches the listener, and a null
	 * listener just drops the outcome.
	 */
	private <T> void runCall(final MocaaListener.ApiListener listener, ClientCall<T> clientOperation) {
		AchievementsClient client = this.getClient();
		if (null == client) {
			if (null != listener) {
				listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
			}
			return;
		}

		clientOperation.onExecute(client).addOnCompleteListener(new OnCompleteListener<T>() {
			@Override
			public void onComplete(Task<T> task) {
				if (null != listener) {
					listener.onResult(MocaaApiResult.resultFromErrorCode(task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
				}
			}
		});
	}

	/**
	 * The listener always gets a list, empty when not connected or when the task fails. load(true)
	 * asks the client to reload instead of using cached data.
	 */
	public void load(Activity activity, final MocaaListener.LoadAchievementsListener listener) {
		AchievementsClient client = this.getClient();
		if (null == client) {
			if (null != listener) {
				listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL), new ArrayList<Achievement>());
			}
			return;
		}

		client.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
			@Override
			public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
				// a failed task has no result to read
				AchievementBuffer achievementBuffer = task.isSuccessful() ? task.getResult().get() : null;
				int resultCode = task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;

				ArrayList<Achievement> achievementItems = new ArrayList<Achievement>();
				if (task.isSuccessful()) {
					for (Achievement achievement : achievementBuffer) {
						achievementItems.add(achievement);
					}
				}

				// The listener runs before the buffer is released, so it is called while the
				// buffer is still open.
				if (null != listener) {
					listener.onResult(MocaaResult.resultFromErrorCode(resultCode), achievementItems);
				}

				// A buffer exists only on success; on failure it stays null and there is nothing
				// to release.
				if (null != achievementBuffer) {
					achievementBuffer.release();
				}
			}
		});
	}

	/**
	 * Any outcome of the achievements screen, including the user backing out, reports code 1;
	 * other request codes are left alone.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACHIEVEMENTS) {
			this.finishShow(1);
		}
	}

	public void setSteps(final String achievementID, final int steps, final MocaaListener.ApiListener listener) {
		this.runCall(listener, new ClientCall<Boolean>() {
			@Override
			public Task<Boolean> onExecute(AchievementsClient instance) {
				return instance.setStepsImmediate(achievementID, steps);
			}
		});
	}

	public void show(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.pendingListener = listener;

		AchievementsClient client = this.getClient();
		if (null == client) {
			this.finishShow(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
			return;
		}

		client.getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						// Starting the screen does not finish the call; the parked listener waits
						// for onActivityResult.
						AchievementManager.this.activity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						AchievementManager.this.finishShow(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
					}
				});
	}

	/**
	 * Adds steps to the current count, whereas setSteps sets the count outright.
	 */
	public void incrementSteps(final String achievementID, final int steps, final MocaaListener.ApiListener listener) {
		this.runCall(listener, new ClientCall<Boolean>() {
			@Override
			public Task<Boolean> onExecute(AchievementsClient instance) {
				return instance.incrementImmediate(achievementID, steps);
			}
		});
	}

	public void unlock(final String achievementID, final MocaaListener.ApiListener listener) {
		this.runCall(listener, new ClientCall<Void>() {
			@Override
			public Task<Void> onExecute(AchievementsClient instance) {
				return instance.unlockImmediate(achievementID);
			}
		});
	}
}
