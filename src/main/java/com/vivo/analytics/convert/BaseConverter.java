/*
 * Turns analytics events and session data into stored EventEntity records whose payload is a JSON
 * string, and rebuilds JSON from stored entities through two abstract hooks that subclasses fill
 * in. The common block is built from EventSettings and AnalyticsConfig. convertEvent prunes the
 * event JSON and wraps it in a pooled entity. encryptEntity then decides the pt value, and a
 * subclass can override it to encrypt. Flag and mark values come from event identifiers, or from
 * entity marks, and fall back to the config's identifiers mask when zero.
 */
package com.vivo.analytics.convert;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.impl.settings.EntityConverter;
import com.vivo.analytics.internal.params.EventSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseConverter implements Converter, EntityConverter {

  private static final String TAG = "BaseConverter";

  // Returns the entity as it is; used where a stored entity is decrypted.
  final EventEntity passThrough(Context context, final EventEntity evt)
      throws Exception {
    return evt;
  }

  @Override
  public EventEntity buildSessionEntity(EventSettings settings, AnalyticsConfig config) {
    // A zero package flag skips the flag parameters, so the session common block holds only the
    // common, app and ext parameters.
    JSONObject commonParams = this.buildCommonParams(settings, config, 0);
    JSONObject data = new JSONObject();
    try {
      data.put("common", commonParams);
    } catch (JSONException e) {
      if (Logger.DEBUG) {
        Logger.error(TAG, "getSessionEntity Exception: ", e);
      } else {
        Logger.error(TAG, "getSessionEntity Exception: " + e.getMessage());
      }
    }
    String jsonString = data.toString();
    if (Logger.VERBOSE) {
      Logger.info(TAG, "getSessionEntity(): " + jsonString);
    }
    EventEntity entity = EventEntity.obtain();
    entity.setEventId("0000|000");
    entity.setParentId(-1);
    entity.setData(jsonString);
    entity.setDataType(2);
    entity.setTime(System.currentTimeMillis());
    // The size is measured on the plaintext JSON before encryption, in default-charset bytes.
    entity.setDataSize(jsonString.getBytes(Charset.defaultCharset()).length);
    entity.setOriginType(11);
    entity.setMarks(config.getIdentifiersMask());
    try {
      final boolean forceEncrypted = config.isEncryptEnable();
      // Encryption is forced only by the config here, unlike convertEvent, which also looks at the
      // event's encrypted mode and flag bit 4.
      entity = encryptEntity(settings.getContext(), entity, forceEncrypted);
    } catch (Exception e) {
      // If encryption fails, the session entity is still returned, with the plaintext restored and
      // the second pt argument set to 0, whereas convertEvent drops the entity.
      entity.setData(jsonString);
      entity.setPt(entity.getPtType(), 0);
      if (Logger.DEBUG) {
        Logger.error(TAG, "encryptEntity Exception: ", e);
      } else {
        Logger.error(TAG, "encryptEntity Exception: " + e.getMessage());
      }
    }
    return entity;
  }

  protected JSONObject buildCommonParams(
      EventSettings settings, final AnalyticsConfig config, int packageFlags) {
    // Entries are written straight into the map returned by getCommonParamMap, so app_package and
    // flag parameters land in that map before it becomes JSON.
    Map<String, String> commonmap = settings.getCommonParamMap();
    String packageName = config.getCustomPackageName();
    if (!TextUtils.isEmpty(packageName)) {
      commonmap.put("app_package", packageName);
    }
    if (packageFlags != 0) {
      Map<String, String> flagParams =
          settings.getFlagParams(
              packageFlags, config.getFlagConfig(), true);
      settings.getJsonHelper().putAll(commonmap, flagParams);
    }
    // Order is appId first, then this app's parameters, then conversion to JSON; the ext
    // parameters are nested afterwards as a separate object.
    JSONObject commonJson = settings.getJsonHelper().put(commonmap, "appId", config.getAppId())
        .putAll(commonmap, settings.getAppParams(config.getAppId())).toJson(commonmap);
    Map<String, String> extParams = settings.getExtParams();
    // "ext_com" is added only when there is at least one ext parameter, so an empty map leaves the
    // key absent.
    if (extParams.size() > 0) {
      JSONObject extJson = settings.getJsonHelper().toJson(extParams);
      settings.getJsonHelper().putJson(commonJson, "ext_com", extJson);
    }
    return commonJson;
  }

  protected JSONObject getCommonParams(
      EventEntity entity, EventSettings settings, AnalyticsConfig config, int flag) {
    JSONObject jsonObject = null;
    EventEntity decryptedEntity = null;
    try {
      decryptedEntity = passThrough(settings.getContext(), entity);
    } catch (Exception e) {
      if (Logger.DEBUG) {
        Logger.error(TAG, "decryptEntity Exception: ", e);
      } else {
        Logger.error(TAG, "decryptEntity Exception: " + e.getMessage());
      }
    }
    if (null != decryptedEntity) {
      try {
        // If the stored data is not valid JSON, or the subclass hook throws, this is caught below
        // and the method returns null.
        JSONObject oldEntityJson = new JSONObject(decryptedEntity.getData());
        if (oldEntityJson.has("common")) {
          jsonObject = oldEntityJson.getJSONObject("common");
          // Stored data that already has a "common" object goes to the subclass hook to rebuild
          // from it; otherwise a fresh block is built with the caller's flag.
          jsonObject = buildEntityJson(jsonObject, decryptedEntity, settings, config);
        } else {
          jsonObject = buildCommonParams(settings, config, flag);
        }
      } catch (Exception e) {
        if (Logger.DEBUG) {
          Logger.error(TAG, "getCommonParams Exception:", e);
        } else {
          Logger.error(TAG, "getCommonParams Exception:" + e.getMessage());
        }
      }
    } else {
      jsonObject = buildCommonParams(settings, config, flag);
    }
    return jsonObject;
  }

  @Override
  public final List<EventEntity> convertEvents(
      List<Event> events, final int parentId, final EventSettings settings, AnalyticsConfig config) {
    final List<EventEntity> ret = new ArrayList<>(events.size());
    EventEntity entity;
    // Events for which convertEvent returns null are skipped, so the list can be shorter than the
    // input but keeps its order.
    for (Event event : events) {
      entity = convertEvent(event, parentId, settings, config);
      if (entity != null) {
        ret.add(entity);
      }
    }
    return ret;
  }

  protected JSONObject getEntityJson(
      EventEntity entity,
      EventEntity oldEntity,
      final EventSettings settings,
      final AnalyticsConfig config) {
    JSONObject jsonObject = null;
    if (entity != null) {
      EventEntity decryptedEntity = null;
      try {
        decryptedEntity = passThrough(settings.getContext(), entity);
      } catch (Exception e) {
        if (Logger.DEBUG) {
          Logger.error(TAG, "decryptEntity Exception:", e);
        } else {
          Logger.error(TAG, "decryptEntity Exception:" + e.getMessage());
        }
      }
      // The result is null when the entity is null, when its data is empty, or when parsing or the
      // subclass hook throws (any Throwable is caught).
      if (decryptedEntity != null) {
        String oldJsonString = decryptedEntity.getData();
        if (!TextUtils.isEmpty(oldJsonString)) {
          try {
            jsonObject = buildEntityJsonWithOld(new JSONObject(oldJsonString), decryptedEntity, oldEntity, settings, config);
          } catch (Throwable e) {
            if (Logger.DEBUG) {
              Logger.error(TAG, "getEntityJson Exception:", e);
            } else {
              Logger.error(TAG, "getEntityJson Exception:" + e.getMessage());
            }
          }
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
    return jsonObject;
  }

  @Override
  public EventEntity convertEvent(
      Event event, int parentId, EventSettings settings, AnalyticsConfig config) {
    JSONObject jsonObject;
    // Preset parameter JSON attached to the event takes priority over building one from settings.
    if (null != EventHelper.getParamJson(event)) {
      jsonObject = EventHelper.getParamJson(event);
    } else {
      jsonObject =
          buildEventJson(
              event, settings, config);
    }
    if (jsonObject != null && jsonObject.has("v_com")) {
      try {
        JSONObject vComJson = jsonObject.getJSONObject("v_com");
        if (vComJson != null) {
          // Any key that is also a global parameter is removed from "v_com"; if nothing is left,
          // the whole "v_com" object is dropped.
          for (String key : settings.getGlobalParams().keySet()) {
            if (vComJson.has(key)) {
              vComJson.remove(key);
            }
          }
          if (vComJson.length() <= 0) {
            jsonObject.remove("v_com");
          }
        }
      } catch (JSONException e) {
        if (Logger.DEBUG) {
          Logger.error(TAG, "getEventEntity Exception: ", e);
        } else {
          Logger.error(TAG, "getEventEntity Exception: " + e.getMessage());
        }
      }
    }
    EventEntity entity = null;
    if (jsonObject != null) {
      entity = EventEntity.obtain();
      String jsonString = jsonObject.toString();
      entity.setData(jsonString);
      entity.setEventId(event.getEventId());
      entity.setDataType(1);
      entity.setTime(event.getCreateTime());
      entity.setDataSize(jsonString.getBytes(Charset.defaultCharset()).length);
      entity.setOriginType(event.getOriginType());
      entity.setParentId(parentId);
      int marks;
      if (config.isOversea()) {
        marks = event.getOverseaIdentifiers();
      } else {
        marks = event.getIdentifiers();
      }
      entity.setMarks(marks);
      // Default pt before encryption; encryptEntity may set it again.
      entity.setPt(1, 0);
    }
    if (entity != null) {
      try {
        int encryptedMode = event.getEncryptedMode();
        boolean encrypted = false;
        // Mode 0 follows the config, mode 1 forces encryption, and any other mode starts
        // unencrypted but can still be switched on by the flag check below.
        if (encryptedMode == 0) {
          encrypted = config.isEncryptEnable();
        } else if (encryptedMode == 1) {
          encrypted = true;
        }
        if (!encrypted) {
          // flag bit 4 asks for encryption when the app has a key
          if ((eventFlags(event, config) & 4) != 0) {
            String token = settings.getAppKey(config.getAppId());
            if (!TextUtils.isEmpty(token)) {
              encrypted = true;
            }
          }
        }
        entity = encryptEntity(settings.getContext(), entity, encrypted);
      } catch (Exception e) {
        // A failed encryption discards the entity, and convertEvents then leaves this event out.
        entity = null;
        if (Logger.DEBUG) {
          Logger.error(TAG, "encryptEntity Exception:", e);
        } else {
          Logger.error(TAG, "encryptEntity Exception:" + e.getMessage());
        }
      }
    }
    return entity;
  }

  /**
   * Subclass hook: builds the output JSON from the stored common object of a decrypted entity.
   */
  protected abstract JSONObject buildEntityJson(
      JSONObject commonJson,
      EventEntity decryptedEntity,
      final EventSettings settings,
      final AnalyticsConfig config);

  /**
   * Subclass hook: like buildEntityJson, but it also receives the older entity being merged with.
   */
  protected abstract JSONObject buildEntityJsonWithOld(
      JSONObject commonJson,
      EventEntity decryptedEntity,
      EventEntity oldDecryptedEntity,
      final EventSettings settings,
      final AnalyticsConfig config);

  protected EventEntity encryptEntity(
      Context context, EventEntity entity, boolean isForceEncrypted)
      throws Exception {
    // default implement, need extends and override if necessary
    entity.setPt(1, 0);
    return entity;
  }

  protected int resolveFlags(
      EventEntity exist, EventEntity brought, AnalyticsConfig config) {
    // Returns the first non-zero value among the existing entity's marks, the brought entity's
    // marks and the config mask; for example, exist 0 and brought 3 gives 3.
    int flag = 0;
    if (exist != null) {
      flag = exist.getMarks();
    }
    if (flag == 0 && brought != null) {
      flag = brought.getMarks();
    }
    if (flag == 0) {
      flag = config.getIdentifiersMask();
    }
    return flag;
  }

  protected int eventFlags(Event e, AnalyticsConfig config) {
    int flag = 0;
    if (e != null) {
      // Oversea configs read the oversea identifiers; a null event or a zero result falls back to
      // the config mask.
      if (!config.isOversea()) {
        flag = e.getIdentifiers();
      } else {
        flag = e.getOverseaIdentifiers();
      }
    }
    if (flag == 0) {
      flag = config.getIdentifiersMask();
    }
    return flag;
  }
}
