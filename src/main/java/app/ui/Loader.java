/*
 * Runnable whose task code selects the work. Codes 0, 1, 3, 4 and 7 call the network or the
 * tunnel, turn a failure into a failure Result or null, and post a follow-up to mainHandler. Code
 * 0 posts ResultRunnable 3, code 1 posts task 6, codes 3 and 4 post ListRefreshTask, and code 7
 * posts ResultRunnable 4. Code 5 only stops the tunnel. Codes 2, 6, 8 and any other code change
 * activity state or UI directly.
 */
package app.ui;

import app.rallarix.EngineClient;

import com.rallarix.app.MainActivity;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.ResultRunnable;

public final class Loader implements Runnable
{
    public final int task; 
    public final MainActivity activity;

    public Loader(int task, MainActivity activity) 
        {this.task = task; this.activity = activity;}   

    @Override public final void run() {
        Object result;
        switch (task) {
            case 0  -> {
                try {result = activity.phone.ensureRegistered();
                        } catch (Exception e) {result = new Result.Failure(e);}
                activity.mainHandler.post(
                    new ResultRunnable(activity, 3, result)
                );
            }
            case 1  -> {
                try {
                    activity.app.stopTunnel();
                } catch (Exception e) {}
                activity.mainHandler.post(new Loader(6, activity));
            }
            case 2  -> {activity.vpnStarted = false; activity.refreshUi(); }
            case 3  -> {
                JSONArray list;
                try {list = activity.phone.fetchNearby();} 
                catch (Exception e) { list = null; } 
                activity.mainHandler.post(new ListRefreshTask(list, activity));
            }
            case 4  -> {
                JSONArray list;
                try {list = activity.phone.fetchHistory();} 
                catch (Exception e) { list = null; } 
                // The two ListRefreshTask constructors differ only in argument order, so swapping
                // the order here or in task 3 selects the other constructor.
                activity.mainHandler.post(new ListRefreshTask(activity, list));
            }
            case 5  -> {
                try {activity.app.stopTunnel();} 
                catch (Exception e) {}
            }
            case 6  -> {activity.refreshUi(); }
            case 7  -> {
                try {
                    JSONObject body = new JSONObject().put("action", "version").put("token", activity.phone.getToken());
                    // optJSONObject yields null when the reply has no "app" object, which is the
                    // same value a failure posts.
                    result = EngineClient.post(body).optJSONObject("app");
                } catch (Exception e) {result = null;}
                activity.mainHandler.post(new ResultRunnable(activity, 4, result));
            }
            case 8  -> {
                // Fast syncing runs for one minute (60000 ms) from now.
                activity.fastSyncUntil = System.currentTimeMillis() + 60000;
                activity.phone.setHeldOff(false);
                activity.refreshData();
                // Code 9 has no case, so after 2.5 s it reaches default and calls navigate(0).
                activity.mainHandler.postDelayed(new Loader(9, activity), 2500L);
            }
            default -> {activity.navigate(0);}
        }    
    }
}
