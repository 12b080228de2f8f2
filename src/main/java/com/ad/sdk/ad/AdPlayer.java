/*
 * Keeps an ordered queue of ad unit ids for one player and picks which registered unit to show,
 * close or report as playable. pushUnits replaces the queue and returns the ids that left it.
 * hasPlayableUnit, getPlayableUnit, play and closeAd each walk the queue in order and resolve
 * every id through UnitRegistry. A failed show in play finishes through the static playCompleted,
 * which sets the unit's state, notifies AdSdk listeners, destroys and resets the unit and requests
 * its ad config again.
 */
package com.ad.sdk.ad;

import android.util.Pair;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.ad.core.nativead.NativeShadeAd;
import com.ad.sdk.ad.core.view.ViewAd;
import com.ad.sdk.ad.format.BannerAd;
import com.ad.sdk.ad.format.MaxNativeOverlayAd;
import com.ad.sdk.ad.mediation.MoPubBannerAdapter;
import com.ad.sdk.ad.mediation.NativeScreenAdapter;
import com.ad.sdk.config.AdSdkManager;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.base.SdkHelper;
import com.ad.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告播放单位 （包含多种格式广告）
 */
public class AdPlayer {

	private final static String TAG = "d";
	private String playerId;
	
	/**
	 * Holds (unit id, type) pairs in the order pushUnits added them; the copy-on-write list lets
	 * the loops below iterate while pushUnits clears and refills it.
	 */
	private CopyOnWriteArrayList<Pair<String, AdType>> pendingUnits = new CopyOnWriteArrayList<>();
	/**
	 * Overwritten for each non-displayed unit that play meets, so only the last such unit counts;
	 * a later non-overlay, non-shade unit sets it back to null.
	 */
	private Pair<Boolean, ViewAd> fallbackUnit = null;	// Last default-format unit seen without cache, with whether it should be reloaded

	public AdPlayer(String playerId) {
		this.playerId = playerId;
	}

	/**
	 * 设置广告播放单元
	 * @param unitSet
	 * @return 返回被移出播放队列的广告单元
	 */
	@NonNull
	public HashMap<String, AdType> pushUnits(@NonNull HashMap<String, AdType> unitSet) {

		// Collects ids that were queued before this call but are absent from the new set; for
		// example, queue {a, b} with new set {b, c} gives {a}.
		HashMap<String, AdType> popList = new HashMap<>();

		// An empty set leaves the queue as it was and returns an empty map.
		if (unitSet.size() > 0) {
			if (!pendingUnits.isEmpty()) {
				for (Pair<String, AdType> queued : pendingUnits) {
					if (queued == null) continue;
					popList.put(queued.first, queued.second);
				}
			}
			// 加入新队列
			popList.putAll(unitSet);

			// 新队列去重
			Set<String> keys = unitSet.keySet();
			// Removing every new key strips the new ids (and any old id they repeat) from popList,
			// so only dropped units remain.
			for (String key : keys) {
				popList.remove(key);
			}
			// 全部加入播放队列
			pendingUnits.clear();
			// The new queue order follows the HashMap's iteration order, not the caller's
			// insertion order.
			Set<Map.Entry<String, AdType>> set = unitSet.entrySet();
			for (Map.Entry<String, AdType> entry : set) {
				if (entry == null) continue;
				pendingUnits.add(new Pair<>(entry.getKey(), entry.getValue()));
			}

		}
		Logger.log(TAG, "AD_LOADER_PLAYER", "pushUnit: player list " + pendingUnits.toString());
		Logger.log(TAG, "AD_LOADER_PLAYER", "pushUnit: pre remove list " + popList.toString());
		return popList;
	}

	/**
	 * 判断是否有可播放的广告单元
	 */
	public boolean hasPlayableUnit() {

		for (Pair<String, AdType> temp : pendingUnits) {
			if (temp == null) continue;
			String unid = temp.first;
			// Ids with no registered unit resolve to null and fall through all three checks.
			BaseAd unit = UnitRegistry.getInstance().findUnit(unid);
			// Overlay and shade formats count as playable even when not displayed, since they can
			// fall back to a default ad.
			if (unit instanceof MaxNativeOverlayAd) {
				return true;
			}
			if (unit instanceof NativeShadeAd) {
				return true;
			}
			if (unit != null && unit.isDisplayed()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 获得可播放的广告单元
	 */
	public BaseAd getPlayableUnit() {

		boolean configExist = false;
		// Holds the last overlay or shade unit seen; it is returned only if the loop finds no
		// displayed unit at all.
		BaseAd configUnit = null;	// Default ad format, return when playable ad is empty
		for (Pair<String, AdType> temp : pendingUnits) {
			if (temp == null) continue;
			String unid = temp.first;
			BaseAd unit = UnitRegistry.getInstance().findUnit(unid);
			if (unit instanceof MaxNativeOverlayAd) {
				configExist = true;
				configUnit = unit;
			}
			if (unit instanceof NativeShadeAd) {
				configExist = true;
				configUnit = unit;
			}
			// The first displayed unit in queue order wins, even if an overlay or shade unit came
			// earlier.
			if (unit != null && unit.isDisplayed()) {
				return unit;
			}
		}
		if (configExist && configUnit != null) return configUnit;
		return null;
	}

	/**
	 * 播放广告
	 */
	public void play(String playerName, int unitType) {

		boolean hasPlayed = false;
		// Used as a set of ad types whose units were not displayed; the value 1 is never read.
		HashMap<AdType, Integer> failNetAdTypes = new HashMap<>();
		for (Pair<String, AdType> temp : pendingUnits) {
			if (temp == null) continue;
			String unid = temp.first;
			BaseAd unit = UnitRegistry.getInstance().findUnit(unid);
			if (unit != null && unit.isDisplayed()) {
				// The player name stored here is read back by playCompleted when it requests the
				// ad config, and the priority is passed to the listeners.
				unit.setExtraData(playerName);
				unit.setPriority(unitType);
				boolean isSuccess = unit.show();
				if (isSuccess) {
					hasPlayed = true;
					// Touch blocking is skipped for the overlay, shade, native-screen and banner
					// formats.
					if (!(unit instanceof NativeScreenAdapter)
							&& !(unit instanceof MaxNativeOverlayAd)
							&& !(unit instanceof NativeShadeAd)
							&& !(unit instanceof MoPubBannerAdapter)
							&& !(unit instanceof BannerAd)) {
						// The game window stops taking touches while a full-screen ad is shown
						AdSdk.getInstance().getActivity().getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				}

				Logger.log(TAG, "play", playerId + " show " + isSuccess);
				// A failed show reports two events and ends through playCompleted(false),
				// returning early so no loaders are reloaded.
				if (!isSuccess) {
					EventTracker.getInstance()
							.track("gameAd_failed",
									new String[] { "player", "adtype", "adsource", "reason" },
									playerName, unit.getAdType().toString(), unit.getAdSource(),
									" unitobject show error");
					EventTracker
							.getInstance()
							.track("gameAd_sh_error",
									new String[] { "adtype", "unit_id", "adsource", "reason" },
									unit.getAdType().toString(), unit.getAdUnitId(),
									unit.getAdSource(), " unitobject show error");
					playCompleted(false, unit.getAdUnitId());
					return;
				}
				// Only one unit is shown per call; later queue entries are not touched.
				break;
			} else {
				if (unit instanceof MaxNativeOverlayAd) {
					fallbackUnit = new Pair<>(((ViewAd) unit).isConfigured(), (ViewAd) unit);
				} else if (unit instanceof NativeShadeAd) {
					fallbackUnit = new Pair<>(((ViewAd) unit).isConfigured(), (ViewAd) unit);
				} else {
					fallbackUnit = null;
				}
				if (unit != null) {
					failNetAdTypes.put(unit.getAdType(), 1);
				}
			}

		}

		// Reached when no unit was displayed; the fallback default ad is shown only if its flag
		// was true, and each collected ad type's loader is reloaded.
		if (!hasPlayed) {
			Logger.log(TAG, "play", "has no unit cache");
			EventTracker.getInstance().track("gameAd_failed",
					new String[] { "player", "adtype", "adsource", "reason" }, playerName,
					"null", "null", "no ad cache");
			if (fallbackUnit != null && fallbackUnit.first) {
				fallbackUnit.second.showDefaultAd();
			}
			AdSdk.getInstance().notifyListenersWithCode(false, unitType, "has no unit cache");
			Set<AdType> keys = failNetAdTypes.keySet();
			for (AdType adType : keys) {
				AdManager.getInstance().reloadLoader(adType);
			}
		}
	}

	/**
	 * Static so it can be called with just a unit id; it looks the unit up in UnitRegistry and
	 * returns quietly if it is not registered.
	 */
	public static void playCompleted(boolean isSuccess, String adUnitId) {

		Logger.log(TAG, "ADVERTISING", "playCompleted: isSuccess:" + isSuccess + " adUnitId:" + adUnitId);
		SdkHelper.clearActivityFlags();
		BaseAd unit = UnitRegistry.getInstance().findUnit(adUnitId);
		if (unit == null) return;
		// A default ad is consumed and the method returns without setting state, notifying
		// listeners or destroying the unit.
		if (unit instanceof MaxNativeOverlayAd) {
			if (((MaxNativeOverlayAd) unit).isDefaultAd()) {
				Logger.log(TAG, "ADVERTISING", "playCompleted: Consume default ads");
				((MaxNativeOverlayAd) unit).consumeDefaultAd();
				return;
			}
		}
		if (unit instanceof NativeShadeAd) {
			if (((NativeShadeAd) unit).isDefaultAd()) {
				Logger.log(TAG, "ADVERTISING", "playCompleted: Consume default ads");
				((NativeShadeAd) unit).consumeDefaultAd();
				return;
			}
		}

		// Success sets state 32 and failure sets state 16, each followed by a listener call that
		// uses the priority set in play.
		if (isSuccess) {
			// The success or failure state is set before destroy runs and before reset.
			unit.setState(32);
			AdSdk.getInstance().notifyListenersWithCode(true, unit.getPriority(), "play Completed:" + adUnitId);
		} else {
			unit.setState(16);
			AdSdk.getInstance().notifyListenersWithCode(false, unit.getPriority(), "play error:" + adUnitId);
		}
		// Destroy and reset run before the config request, which still reads extra data, type and
		// source from the unit.
		unit.destroy();

		unit.reset();
		// Request the ad config again
		AdSdkManager.getAdConfig(AdSdk.getInstance().getActivity(), unit.getExtraData(), unit.getAdType().toString(), unit.getAdSource(), unit.getExtraData(), null);
		Logger.log(TAG, "ADVERTISING", "playCompleted: AdUnitId:" + unit.getAdUnitId() + " => 请求广告配置！");
	}

	/**
	 * 关闭广告
	 */
	public boolean closeAd() {

		boolean isSuccess = false;
		// Overlay and shade units are closed when they lack state 2 or hold a default ad, and the
		// loop continues; a showing banner is hidden and returns true at once.
		for (Pair<String, AdType> temp : pendingUnits) {
			if (temp == null) continue;
			String unid = temp.first;
			BaseAd unit = UnitRegistry.getInstance().findUnit(unid);
			if (unit instanceof MaxNativeOverlayAd) {
				if (!(unit.hasState(2)) || (((MaxNativeOverlayAd) unit).isDefaultAd())) {
					((MaxNativeOverlayAd) unit).closeOverlay();
					isSuccess = true;
				}
			}
			if (unit instanceof NativeShadeAd) {
				if (!(unit.hasState(2)) || (((NativeShadeAd) unit).isDefaultAd())) {
					((NativeShadeAd) unit).close();
					isSuccess = true;
				}
			}
			if (unit instanceof MoPubBannerAdapter) {
				if (((MoPubBannerAdapter) unit).isShowing()) {
					((MoPubBannerAdapter) unit).hide();
					return true;
				}
			}
			if (unit instanceof BannerAd) {
				if (((BannerAd) unit).isShowing()) {
					((BannerAd) unit).hide();
					return true;
				}
			}
		}
		return isSuccess;
	}

}
