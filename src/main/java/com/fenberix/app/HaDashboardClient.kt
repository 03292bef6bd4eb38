/*
 * Talks to a Home Assistant server over HTTP for a dashboard. It reads entity states, daily
 * weather forecasts and sensor history, and posts service calls that change covers, lights,
 * switches, alarms and climate devices. Each read streams its body into memory under a byte cap,
 * so an oversized response fails with IOException before any JSON parsing. Every call ends in
 * checkStatus. States go through the base OkHttp client and are passed through the battery
 * registry before being returned. Everything else uses a derived client that shares the base
 * client's dispatcher and pool but does not retry on connection failure.
 */
package com.fenberix.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Byte caps are 4 MiB for states, 256 KiB for forecasts and 512 KiB for history. Each cap is
 * checked against the declared Content-Length and again while streaming, because contentLength is
 * -1 when the length is unknown, which lets the first check pass.
 */
private const val MAX_STATES_BYTES=4_194_304
private const val MAX_FORECAST_BYTES=262_144
private const val MAX_HISTORY_BYTES=524_288

class HaDashboardClient(connection: HomeAssistantConnection,context: Context?=null): HaDashboardApi {
    private val client=HomeAssistantClient(connection.baseUrl,connection.token,context,connection.localRoute)
    /**
     * The loader opens a registry socket, derives battery device ids from its entity registry and
     * closes the socket through use. When the loader runs is decided by HaBatteryRegistry.
     */
    private val batteryRegistry=HaBatteryRegistry({
        client.batteryRegistrySocket().use { haBatteryDeviceIds(it.entityRegistry()) }
    })
    // Client without connection-failure retries, used for service calls, forecasts and history.
    private val commands=client.http.newBuilder().retryOnConnectionFailure(false).build()
    /**
     * Passing null clears any previously set listener.
     */
    override fun onBatteryMetadataChanged(listener:(()->Unit)?){batteryRegistry.onChanged=listener}
    override fun states(): List<HaDashboardEntity>{
        client.http.newCall(Request.Builder().url(client.endpoint("api/states")).build()).execute().use{response->
            checkStatus(response.code)
            val body=response.body ?: throw IOException("Missing Home Assistant response")
            if(body.contentLength()>MAX_STATES_BYTES)throw IOException("Home Assistant response too large")
            val bytes=java.io.ByteArrayOutputStream();val buffer=ByteArray(8192)
            // Overflow is checked before each write, so a body of exactly 4,194,304 bytes is
            // accepted. One byte more makes bytes.size()+read exceed the cap and throw before
            // anything past the cap is stored.
            body.byteStream().use{input->while(true){val read=input.read(buffer);if(read<0)break;if(bytes.size()+read>MAX_STATES_BYTES)throw IOException("Home Assistant response too large");bytes.write(buffer,0,read)}}
            return batteryRegistry.decorate(parseHaDashboardStates(org.json.JSONArray(String(bytes.toByteArray(),Charsets.UTF_8))))
        }
    }
    override fun forecast(entityId: String): List<HaWeatherDay>{
        // Only weather-domain ids are allowed, and the object ids all and none are refused. For
        // example, weather.home passes, while weather.all or sensor.x throws
        // IllegalArgumentException before any request is made.
        require(validHaDashboardEntity(entityId)&&entityId.startsWith("weather.")&&entityId.substringAfter('.')!="all"&&entityId.substringAfter('.')!="none")
        val body=JSONObject().put("entity_id",entityId).put("type","daily").toString().toRequestBody("application/json".toMediaType())
        val url=client.endpoint("api/services/weather/get_forecasts").newBuilder().addQueryParameter("return_response","true").build()
        // The 4-second callTimeout covers the whole call, including reading the body inside use.
        // Because it is built from commands, the call is also not retried on connection failure.
        commands.newBuilder().callTimeout(4,TimeUnit.SECONDS).build().newCall(Request.Builder().url(url).post(body).build()).execute().use{response->
            if(response.code==403)throw HaWeatherAccessDenied()
            checkStatus(response.code)
            val output=response.body ?: throw IOException("Missing forecast")
            if(output.contentLength()>MAX_FORECAST_BYTES)throw IOException("Forecast too large")
            val bytes=ByteArrayOutputStream();val buffer=ByteArray(4096)
            output.byteStream().use{input->while(true){val read=input.read(buffer);if(read<0)break;if(bytes.size()+read>MAX_FORECAST_BYTES)throw IOException("Forecast too large");bytes.write(buffer,0,read)}}
            return parseHaForecastResponse(JSONObject(bytes.toString(Charsets.UTF_8.name())),entityId)
        }
    }
    override fun history(entityId: String, unit: String, start: Long, end: Long): HaAirHistory?{
        require(validHaDashboardEntity(entityId)&&entityId.startsWith("sensor.")&&entityId.substringAfter('.')!="all"&&entityId.substringAfter('.')!="none")
        // The unit must be non-blank and at most 32 characters. The start/end pair is validated
        // against the current wall-clock time.
        require(unit.isNotBlank()&&unit.length<=32&&validHaHistoryRange(start,end,System.currentTimeMillis()))
        // The start time goes in the path and the end time in a query parameter. Setting
        // significant_changes_only to 0 asks for every recorded change rather than only
        // significant ones.
        val url=client.endpoint("api/history/period/"+haAirIso(start)).newBuilder().addQueryParameter("filter_entity_id",entityId).addQueryParameter("end_time",haAirIso(end)).addQueryParameter("significant_changes_only","0").build()
        commands.newBuilder().callTimeout(4,TimeUnit.SECONDS).build().newCall(Request.Builder().url(url).build()).execute().use{response->
            if(response.code in setOf(403,404))return null
            checkStatus(response.code)
            val output=response.body ?: throw IOException("Missing sensor history")
            if(output.contentLength()>MAX_HISTORY_BYTES)throw IOException("Sensor history too large")
            val bytes=ByteArrayOutputStream();val buffer=ByteArray(4096)
            output.byteStream().use{input->while(true){val read=input.read(buffer);if(read<0)break;if(bytes.size()+read>MAX_HISTORY_BYTES)throw IOException("Sensor history too large");bytes.write(buffer,0,read)}}
            return parseHaAirHistory(JSONArray(bytes.toString(Charsets.UTF_8.name())),entityId,unit,start,end)
        }
    }
    override fun setCover(entity:HaDashboardEntity,change:HaCoverChange){
        require(entity.acceptsCover(change))
        // A position key is added only when change.position is non-null. Otherwise the payload
        // carries just entity_id.
        postExactService("cover",change.service,JSONObject().put("entity_id",entity.entityId).apply{change.position?.let{put("position",it)}})
    }
    override fun runFavorite(entity:HaDashboardEntity){
        require(entity.canRunFavorite)
        postExactService(entity.domain,"turn_on",JSONObject().put("entity_id",entity.entityId))
    }
    private fun postExactService(domain:String,service:String,payload:JSONObject){
        val body=payload.toString().toRequestBody("application/json".toMediaType())
        commands.newCall(Request.Builder().url(client.endpoint("api/services/$domain/$service")).post(body).build()).execute().use{checkStatus(it.code)}
    }

    override fun setLight(entity: HaDashboardEntity, change: HaLightChange){
        val body=haLightPayload(entity,change).toString().toRequestBody("application/json".toMediaType())
        commands.newCall(Request.Builder().url(client.endpoint("api/services/light/turn_on")).post(body).build()).execute().use{checkStatus(it.code)}
    }
    override fun setPower(entityId: String, enabled: Boolean){
        // Only light and switch ids are allowed. For example, switch.fan with enabled=false posts
        // {"entity_id":"switch.fan"} to api/services/switch/turn_off.
        require(validHaDashboardEntity(entityId)&&entityId.substringBefore('.') in setOf("light","switch"))
        val domain=entityId.substringBefore('.');val service=if(enabled)"turn_on" else "turn_off"
        val body=JSONObject().put("entity_id",entityId).toString().toRequestBody("application/json".toMediaType())
        commands.newCall(Request.Builder().url(client.endpoint("api/services/$domain/$service")).post(body).build()).execute().use{checkStatus(it.code)}
    }
    override fun setAlarm(entity: HaDashboardEntity,action:HaAlarmAction,code:String?){
        val body=haAlarmPayload(entity,action,code).toString().toRequestBody("application/json".toMediaType())
        commands.newCall(Request.Builder().url(client.endpoint("api/services/alarm_control_panel/${action.service}")).post(body).build()).execute().use{checkStatus(it.code)}
    }
    override fun setTemperature(entity: HaDashboardEntity,temperature:Double){
        // The capability flag alone is not enough: requireNotNull throws when climate is null. The
        // temperature must also pass climate.accepts before anything is posted.
        require(entity.canTemperature&&validHaDashboardEntity(entity.entityId));val climate=requireNotNull(entity.climate);require(climate.accepts(temperature));postClimate(entity.entityId,"set_temperature","temperature",temperature)}
    override fun setHvacMode(entity: HaDashboardEntity,mode:String){
        require(entity.canHvacMode&&validHaDashboardEntity(entity.entityId));val climate=requireNotNull(entity.climate);require(mode in climate.modes);postClimate(entity.entityId,"set_hvac_mode","hvac_mode",mode)}
    private fun postClimate(entityId:String,service:String,key:String,value:Any){
        val body=JSONObject().put("entity_id",entityId).put(key,value).toString().toRequestBody("application/json".toMediaType())
        commands.newCall(Request.Builder().url(client.endpoint("api/services/climate/$service")).post(body).build()).execute().use{checkStatus(it.code)}
    }
    /**
     * 401 and 403 become HomeAssistantAuthException, and any other code outside 200..299 becomes
     * HomeAssistantHttpException. For example, 204 passes and 404 throws
     * HomeAssistantHttpException(404).
     */
    private fun checkStatus(code:Int){if(code==401||code==403)throw HomeAssistantAuthException(code);if(code !in 200..299)throw HomeAssistantHttpException(code)}
    /**
     * cancelAll acts on the dispatcher that commands shares with the base client, so in-flight
     * state reads are cancelled too. The base client is closed last, after the registry.
     */
    override fun close(){batteryRegistry.close();commands.dispatcher.cancelAll();client.close()}
}
