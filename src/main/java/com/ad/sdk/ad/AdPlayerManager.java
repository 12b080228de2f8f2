/*
 * Singleton that maps player ids to AdPlayer instances and passes push, play, close and
 * playability calls to them. initPlayers must run first, since the other methods act only on
 * players it created. It also reports the first_cache event once per player, timed from
 * markStartTime, and throttles gameAd_nocache events to one per second per player.
 */
package com.ad.sdk.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.ad.params.UnitConfig;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告播放器管理
 * 能提供广告展示统一调度
 */
public class AdPlayerManager {

	private static final String TAG = "e";
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static AdPlayerManager instance;

	private ConcurrentHashMap<String, AdPlayer> players = new ConcurrentHashMap<String, AdPlayer>();
	/**
	 * Starts at 0 for each player, so the first no-cache check always reports.
	 */
	private ConcurrentHashMap<String, Long> lastNoCacheTime = new ConcurrentHashMap<String, Long>();
	/**
	 * True until hasPlayableUnit has reported the first_cache event for that player.
	 */
	private ConcurrentHashMap<String, Boolean> firstCachePending = new ConcurrentHashMap<>();
	private long startTime = 0;

	public static AdPlayerManager getInstance() {
		if (instance == null) {
			instance = new AdPlayerManager();
		}
		return instance;
	}
	
	public void markStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * init player config
	 */
	public void initPlayers(@NonNull String[] playerIds) {
		if (playerIds.length > 0) {
			for (String playerId : playerIds) {
				// Ids are trimmed; blank or already-known ids are skipped, so calling again keeps
				// existing players and their queues.
				playerId = playerId.trim();
				if (playerId.isEmpty() || players.containsKey(playerId)) {
					continue;
				}
				AdPlayer player = new AdPlayer(playerId);
				players.put(playerId, player);
				lastNoCacheTime.put(playerId, 0L);
				firstCachePending.put(playerId, true);
			}
		} else {
			Logger.log(TAG, "initPlayer"," ad config is error ");
		}
	}
	
	/**
	 * set variable to cache  unit list (a player own a or many unit)
	 * @param unitConfig
	 */
	public void setPlayerUnit(@NonNull UnitConfig unitConfig) {

		HashMap<String, AdType> pushUnitIds = unitConfig.getUnitTypes();
		String playerName = unitConfig.getName();

		if (players.containsKey(playerName)) {
			
			AdPlayer unitPlayer = players.get(playerName);
			 if (unitPlayer != null) {
				 // Ids that left the player's queue are passed to AdManager.removeUnits for that
				 // player.
				 HashMap<String, AdType> droppedUnitIds = unitPlayer.pushUnits(pushUnitIds);
				AdManager.getInstance().removeUnits(playerName, droppedUnitIds);
			 } else {
				 Logger.log(TAG, "setPlayerUnit", playerName + " player is null ");
			 }
		} else {
			Logger.log(TAG, "setPlayerUnit", playerName + " player is null ");
		}
	}

	/**
	 * Plays an ad on the given player
	 * @param playerName
	 * @param unitType
	 */
	public void play(String playerName, int unitType) {
		// An unknown player name reports a failure event and tells listeners the play failed.
		AdPlayer unitPlayer = players.get(playerName);
		if (unitPlayer != null) {
			unitPlayer.play(playerName, unitType);
		} else {
			EventTracker.getInstance().track("gameAd_failed",
					new String[] { "player", "adtype", "adsource", "reason" }, playerName,
					"null", "null", "unitPlayer is null");
			AdSdk.getInstance().notifyListenersWithCode(false, unitType, " player is empty");
		}
	}

	/**
	 * Closes the ads of the given player
	 * @param playerName
	 */
	public boolean closeAd(String playerName) {
		AdPlayer unitPlayer = players.get(playerName);
		if (unitPlayer != null) {
			return unitPlayer.closeAd();
		}

		return false;
	}
	/**
	 * 是否有可播放的广告单元
	 */
	public boolean hasPlayableUnit(String playerName) {
		AdPlayer unitPlayer = players.get(playerName);
		boolean hasPlayable = unitPlayer != null && unitPlayer.hasPlayableUnit();
		// The containsKey check avoids unboxing a null Boolean for players that initPlayers never
		// created.
		boolean reportFirstCache = firstCachePending.containsKey(playerName) && firstCachePending.get(playerName);

		if (hasPlayable) {
			if (reportFirstCache) {
				BaseAd playableUnit = getPlayableUnit(playerName);
				// If no unit is returned here, the flag stays true and a later call reports
				// first_cache again.
				if (playableUnit != null) {
					firstCachePending.put(playerName, false);
					String processTime = String.valueOf(System.currentTimeMillis() - startTime);
					EventTracker.getInstance().track("first_cache",
							new String[] { "player", "adtype", "cache", "process_time" }, playerName, playableUnit.getAdType().toString(), "yes", processTime);
				}
			}
		} else {
			if (reportFirstCache) {
				firstCachePending.put(playerName, false);
				String processTime = String.valueOf(System.currentTimeMillis() - startTime);
				EventTracker.getInstance().track("first_cache",
						new String[] { "player", "adtype", "cache", "process_time" }, playerName, "null", "no", processTime);
			}
			if (lastNoCacheTime.containsKey(playerName)) {
				// With the last report at 0, this fires immediately; another call within 1000 ms
				// of a report sends nothing.
				if ((System.currentTimeMillis() - lastNoCacheTime.get(playerName)) > 1000) {
					EventTracker.getInstance().track("gameAd_nocache", new String[] { "player", "adtype" }, playerName, "null");
					lastNoCacheTime.put(playerName, System.currentTimeMillis());
				}
			}
		}
		return hasPlayable;
	}

	/**
	 * 获得下一个可播放广告
	 * @param playerName
	 */
	@Nullable
	public BaseAd getPlayableUnit(String playerName) {
		AdPlayer player = players.get(playerName);
		return player != null ? player.getPlayableUnit() : null;
	}

}
