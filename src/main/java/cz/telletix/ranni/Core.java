/*
 * Keeps saved regular trips in shared preferences as a JSON array and turns them into exact
 * reminder alarms, a daily refresh job and ongoing notifications. refresh downloads the newest
 * data commit, checks each enabled trip against the timetable for the next eight days and writes
 * one result file per trip and date. notify reads those files to build the notification text.
 * Every change to the saved list, and every refresh, calls schedule so the alarms follow the
 * current trips. The preference keys "saved", "sha", "sync", "active-<id>" and "hidden-<id>" are
 * the state these methods share.
 */
package cz.telletix.ranni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Core {
  /**
   * Raw-file base URL; base and refresh append a branch name or commit hash and then the data
   * folder. The system properties telletix.raw and telletix.commits point both at another server.
   */
  static final String RAW = System.getProperty("telletix.raw", "https://raw.githubusercontent.com/example-user/pid-vyhledavac/");
  static final ZoneId ZONE = ZoneId.of("Europe/Prague");
  static final String CHANNEL = "pravidelne-cesty";
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("telletix", Context.MODE_PRIVATE); }
  /**
   * A missing or unparsable stored value gives an empty list rather than an error, so callers
   * never have to handle a parse failure.
   */
  static JSONArray saved(Context context) { try { return new JSONArray(prefs(context).getString("saved", "[]")); } catch (Exception ignored) { return new JSONArray(); } }
  /**
   * Every write reschedules all alarms, so an edited or removed trip never keeps an outdated
   * alarm.
   */
  static void put(Context context, JSONArray value) { prefs(context).edit().putString("saved", value.toString()).apply(); schedule(context); }
  static Set<Integer> days(JSONObject trip) throws Exception { Set<Integer> out = new HashSet<>(); JSONArray days=trip.getJSONArray("days"); for(int i=0;i<days.length();i++) out.add(days.getInt(i)); return out; }
  static String dateNow() { return LocalDate.now(ZONE).toString(); }
  /**
   * floorMod wraps minutes into one day before formatting: -30 becomes 1410, shown as "23:30", and
   * 1500 becomes 60, shown as "01:00".
   */
  static String clock(int minutes) { int m=Math.floorMod(minutes,1440); return String.format(Locale.ROOT,"%02d:%02d",m/60,m%60); }
  /**
   * Until a refresh has stored a commit hash, data is read from "main".
   */
  static String base(Context context) { return RAW + prefs(context).getString("sha","main") + "/data"; }

  /**
   * Intent matching compares the action and the data URI but not the extras, so each trip id gets
   * exactly one alarm slot. Calling this with any date, including "", therefore addresses the same
   * PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new date.
   */
  static PendingIntent alarmIntent(Context context, JSONObject trip, String date) throws Exception {
    Intent intent = new Intent(context, ReminderReceiver.class).setAction("SHOW").setData(Uri.parse("telletix://reminder/" + trip.getString("id")));
    intent.putExtra("id", trip.getString("id")).putExtra("date", date);
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * A channel that does not exist yet counts as allowed, because notify creates it on first use.
   * Exact alarms are only checked from API 31 on.
   */
  static boolean permissions(Context context) {
    NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
    boolean notifications = (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    boolean alarms = Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    return notifications && alarms;
  }

  /**
   * The old alarm is cancelled before the enabled and permission checks, so a trip that was
   * disabled, or lost a permission, is left with no alarm at all.
   */
  static void schedule(Context context) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class); JSONArray trips = saved(context);
    for (int i=0; i<trips.length(); i++) try {
      JSONObject trip=trips.getJSONObject(i); PendingIntent old=alarmIntent(context,trip,""); alarms.cancel(old);
      if(!trip.optBoolean("enabled",true) || !permissions(context)) continue;
      ZonedDateTime next=RouteFinder.nextAlarm(ZonedDateTime.now(ZONE),days(trip),trip.getInt("departure"),trip.getInt("lead"));
      // Adding the lead back to the alarm time gives the date the reminder is for. An alarm at
      // 23:40 with a 30-minute lead is filed under the next day, which is the date the cache files
      // and the notification use.
      if(next==null) continue; String date=next.plusMinutes(trip.getInt("lead")).toLocalDate().toString();
      alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,next.toInstant().toEpochMilli(),alarmIntent(context,trip,date));
    } catch (Exception exception) { prefs(context).edit().putString("scheduleError", exception.toString()).apply(); }
  }

  static void jobs(Context context, boolean immediate) {
    // The one-off and the periodic job use different ids, so an immediate refresh does not replace
    // the daily schedule; scheduling the same id again replaces the pending job.
    JobScheduler scheduler = context.getSystemService(JobScheduler.class); int id = immediate ? 11 : 10;
    JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, RefreshService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if(immediate) builder.setMinimumLatency(0); else builder.setPeriodic(24L*60*60*1000).setPersisted(true);
    if(scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) prefs(context).edit().putString("sync", "Android zatím nepřijal aktualizaci dat.").apply();
  }

  /**
   * One cache file per trip and date, named "<id>-<yyyy-mm-dd>.json"; the cleanup at the end of
   * refresh matches this name.
   */
  static File cache(Context context,JSONObject trip,String date) throws Exception { return new File(context.getFilesDir(),trip.getString("id")+"-"+date+".json"); }
  static JSONObject cached(Context context,JSONObject trip,String date) { try { return new JSONObject(new String(Files.readAllBytes(cache(context,trip,date).toPath()),StandardCharsets.UTF_8)); } catch(Exception ignored){ return null; } }
  /**
   * The data is written to a temporary file and then moved over the target, so cached never reads
   * a half-written file.
   */
  static void store(Context context,JSONObject trip,String date,JSONObject value) throws Exception { File target=cache(context,trip,date); File temp=new File(target+".tmp"); Files.write(temp.toPath(),value.toString().getBytes(StandardCharsets.UTF_8)); Files.move(temp.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING); }

  static InputStream open(String url) throws Exception {
    HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("User-Agent","Telletix-Android-Test/0.1");
    // A non-200 answer disconnects and throws at once. The wrapper stream disconnects when it is
    // closed, so try-with-resources in the callers frees the connection.
    int code=c.getResponseCode(); if(code!=200) {c.disconnect(); throw new IOException("HTTP "+code);} return new FilterInputStream(c.getInputStream()) {
      @Override public void close() throws IOException { try { super.close(); } finally { c.disconnect(); } }
    };
  }
  static String text(String url) throws Exception { try(InputStream in=open(url)) { return new String(in.readAllBytes(),StandardCharsets.UTF_8); } }
  /**
   * Streams the gzipped day file so that only trips on the wanted routes are built. Each row of
   * "r" contributes its first string as a route name. Each row of "t" holds a route index into
   * that list, two skipped values and an array of stop rows, whose first five ints become a Stop.
   * "r" must come before "t", or the index lookup fails. Any extra values in a row are skipped, so
   * added columns do not break parsing.
   */
  static List<RouteFinder.Trip> loadDay(String url,Set<String> routes) throws Exception { List<String> names=new ArrayList<>(); List<RouteFinder.Trip> trips=new ArrayList<>();
    try(JsonReader reader=new JsonReader(new InputStreamReader(new GZIPInputStream(open(url)),StandardCharsets.UTF_8))) { reader.beginObject(); while(reader.hasNext()) { String field=reader.nextName();
      if(field.equals("r")) { reader.beginArray(); while(reader.hasNext()) { reader.beginArray(); names.add(reader.nextString()); while(reader.hasNext()) reader.skipValue(); reader.endArray(); } reader.endArray(); }
      else if(field.equals("t")) { reader.beginArray(); while(reader.hasNext()) { reader.beginArray(); String route=names.get(reader.nextInt()); reader.skipValue(); reader.skipValue();
          if(!routes.contains(route)) { while(reader.hasNext()) reader.skipValue(); reader.endArray(); continue; } List<RouteFinder.Stop> stops=new ArrayList<>(); reader.beginArray();
          while(reader.hasNext()) { reader.beginArray(); int g=reader.nextInt(),s=reader.nextInt(),a=reader.nextInt(),d=reader.nextInt(),z=reader.nextInt(); while(reader.hasNext()) reader.skipValue(); reader.endArray(); stops.add(new RouteFinder.Stop(g,s,a,d,z)); }
          reader.endArray(); while(reader.hasNext()) reader.skipValue(); reader.endArray(); trips.add(new RouteFinder.Trip(route,stops)); }
        reader.endArray(); } else reader.skipValue(); } reader.endObject(); } return trips; }

  /**
   * Synchronized so that an immediate job and the periodic job cannot write the same cache files
   * or the stored hash at once.
   */
  static synchronized void refresh(Context context) throws Exception {
    JSONObject latest=new JSONObject(text(System.getProperty("telletix.commits", "https://api.github.com/repos/example-user/pid-vyhledavac/commits/main"))); String sha=latest.getString("sha");
    // The hash is checked to be 40 hex digits before it is put into any URL.
    if(!sha.matches("[a-f0-9]{40}")) throw new IOException("Neplatná verze dat"); String b=RAW+sha+"/data/";
    JSONObject manifest=new JSONObject(text(b+"manifest.json")); JSONArray dates=manifest.getJSONArray("dates");
    // The generation time is read as "d. M. yyyy H:mm" in Prague time, with non-breaking spaces
    // turned into spaces. Data counts as fresh from one hour in the future up to 48 hours old. If
    // the text does not match, fresh stays false and every matching trip is stored as STALE.
    Matcher m=Pattern.compile("(\\d{1,2})\\.\\s*(\\d{1,2})\\.\\s*(\\d{4})\\s+(\\d{1,2}):(\\d{2})").matcher(manifest.optString("generated").replace('\u00A0',' '));
    boolean fresh=false; if(m.find()) { long generated=LocalDateTime.of(Integer.parseInt(m.group(3)),Integer.parseInt(m.group(2)),Integer.parseInt(m.group(1)),Integer.parseInt(m.group(4)),Integer.parseInt(m.group(5))).atZone(ZONE).toInstant().toEpochMilli(); long age=System.currentTimeMillis()-generated; fresh=age>=-60L*60*1000 && age<48L*60*60*1000; }
    Set<String> availableDates=new HashSet<>(); for(int i=0;i<dates.length();i++) availableDates.add(dates.getString(i));
    JSONArray stopArray=new JSONObject(text(b+"stops.json")).getJSONArray("s"); Map<String,Integer> stopByKey=new HashMap<>();
    // Maps the stop key from column 3 to its row index, which is the stop number the legs are
    // given.
    for(int i=0;i<stopArray.length();i++) stopByKey.put(stopArray.getJSONArray(i).getString(3), i);
    // One day file load covers the routes of all saved trips, including disabled ones.
    JSONArray trips=saved(context); Set<String> routes=new HashSet<>(); for(int i=0;i<trips.length();i++) { JSONArray legs=trips.getJSONObject(i).getJSONArray("legs"); for(int j=0;j<legs.length();j++) routes.add(legs.getJSONObject(j).getString("routeId")); }
    // Today plus the next seven days.
    for(int offset=0; offset<8; offset++) {
      if(Thread.currentThread().isInterrupted()) throw new InterruptedException(); LocalDate local=LocalDate.now(ZONE).plusDays(offset); String date=local.toString(); List<RouteFinder.Trip> day=null;
      // getValue gives ISO weekday numbers, Monday 1 to Sunday 7, which is the form the trip's
      // "days" are compared in.
      for(int i=0;i<trips.length();i++) { JSONObject trip=trips.getJSONObject(i); if(!trip.optBoolean("enabled",true) || !days(trip).contains(local.getDayOfWeek().getValue())) continue;
        JSONObject result=new JSONObject().put("date",date).put("checked",System.currentTimeMillis()).put("generated",manifest.optString("generated")).put("sha",sha);
        if(!availableDates.contains(date)) { store(context,trip,date,result.put("status","NO_DATA")); continue; }
        if(!fresh) { store(context,trip,date,result.put("status","STALE")); continue; }
        // When the cached result was computed from the same commit, only its "checked" time is
        // renewed; no day file is downloaded.
        JSONObject existing=cached(context,trip,date); if(existing!=null && sha.equals(existing.optString("sha"))) { store(context,trip,date,existing.put("checked",System.currentTimeMillis())); continue; }
        // The day file is fetched lazily, at most once per date, and shared by all trips on that
        // date.
        if(day==null) day=loadDay(b+date+".json.gz",routes); List<RouteFinder.Leg> legs=new ArrayList<>(); boolean known=true; JSONArray tripLegs=trip.getJSONArray("legs");
        for(int j=0;j<tripLegs.length();j++) { JSONObject leg=tripLegs.getJSONObject(j); Integer from=stopByKey.get(leg.getString("fromKey")); Integer to=stopByKey.get(leg.getString("toKey"));
          // A stop key that is no longer in the stop list makes the trip unverifiable, and it is
          // stored as CHANGED. A missing transfer time defaults to 2.
          if(from==null||to==null) {known=false;break;} legs.add(new RouteFinder.Leg(leg.getString("routeId"),from,to,leg.getInt("dep"),leg.optInt("transfer",2))); }
        RouteFinder.Journey journey=known ? RouteFinder.find(day,legs) : null; result.put("status", journey==null ? "CHANGED" : "OK");
        // Arrivals are stored in leg order, which describe depends on when it reads them by leg
        // index.
        if(journey!=null) { JSONArray arrivals=new JSONArray(); for(RouteFinder.Stop stop : journey.exits()) arrivals.put(stop.arrival()); result.put("arrivals",arrivals); }
        store(context,trip,date,result);
      }
    }
    // The hash is stored only after every date has been processed, so base keeps pointing at the
    // previous commit if a download fails partway through.
    prefs(context).edit().putString("sha",sha).putString("sync","Ověřeno " + ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("d. M. HH:mm")) + " · plánované jízdní řády").apply(); schedule(context);
    // Re-posts the notification for trips that are active today and not hidden, so a notification
    // already showing picks up the new result.
    for(int i=0;i<trips.length();i++) { JSONObject trip=trips.getJSONObject(i); String today=dateNow(); if(today.equals(prefs(context).getString("active-"+trip.getString("id"),"")) && !today.equals(prefs(context).getString("hidden-"+trip.getString("id"),""))) notify(context,trip,today,false); }
    // Cache files untouched for ten days are deleted; other files in the directory are left alone
    // because of the name pattern.
    for(File file : context.getFilesDir().listFiles()) if(file.getName().matches("[a-f0-9-]{36}-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json") && file.lastModified()<System.currentTimeMillis()-10L*24*60*60*1000) file.delete();
  }

  static String describe(JSONObject trip,JSONObject result) throws Exception {
    StringBuilder out=new StringBuilder(); JSONArray legs=trip.getJSONArray("legs"); int initial=trip.optInt("initialWalk");
    if(initial>0) out.append("Pěšky k nástupu: ").append(initial).append(" min\n");
    // The cached arrival replaces the saved one only when the status is OK, since only then does
    // the result carry "arrivals".
    for(int i=0;i<legs.length();i++) { JSONObject leg=legs.getJSONObject(i); int arrival=leg.getInt("arr"); if(result!=null && "OK".equals(result.optString("status"))) arrival=result.getJSONArray("arrivals").getInt(i);
      if(i>0) out.append("\n"); out.append(leg.getString("line")).append(" · ").append(clock(leg.getInt("dep"))).append(" ").append(leg.getString("fromName")).append(" → ").append(clock(arrival)).append(" ").append(leg.getString("toName")); }
    if(trip.optInt("finalWalk")>0) out.append("\nPěšky do cíle: ").append(trip.getInt("finalWalk")).append(" min"); return out.toString();
  }

  static void notify(Context context,JSONObject trip,String date,boolean preview) throws Exception {
    // Real reminders are dropped if the trip is no longer saved and enabled, or if it was hidden
    // for this date; previews skip both checks.
    if(!preview) { JSONArray trips=saved(context); boolean active=false; for(int i=0;i<trips.length();i++) { JSONObject current=trips.getJSONObject(i); if(current.getString("id").equals(trip.getString("id")) && current.optBoolean("enabled",true)) active=true; } if(!active || date.equals(prefs(context).getString("hidden-"+trip.getString("id"),""))) return; }
    // Creating an existing channel again leaves its settings as they are, so this can run on every
    // call.
    NotificationManager manager=context.getSystemService(NotificationManager.class); manager.createNotificationChannel(new NotificationChannel(CHANNEL,"Pravidelné cesty",NotificationManager.IMPORTANCE_DEFAULT)); if(!manager.areNotificationsEnabled()) return;
    // A result checked more than 48 hours ago is treated as STALE whatever status it holds.
    JSONObject result=cached(context,trip,date); boolean current=result!=null && System.currentTimeMillis()-result.optLong("checked") < 48L*60*60*1000; String status=current ? result.optString("status") : "STALE";
    String title=trip.getString("name"), body;
    if("OK".equals(status)) body=describe(trip,result)+"\nJízdní řád · bez živého zpoždění"; else if("CHANGED".equals(status)) body="Uložená cesta pro "+date+" se nepotvrdila. Otevři vyhledávání a zkontroluj spojení."; else body="Pro "+date+" nemám čerstvě ověřená data. Otevři aplikaci a aktualizuj jízdní řád.";
    if(preview) title="NÁHLED · "+title;
    PendingIntent open=PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class).putExtra("showSaved",true),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent hide=PendingIntent.getBroadcast(context,0,new Intent(context,ReminderReceiver.class).setAction(preview ? "PREVIEW_HIDE" : "HIDE").setData(Uri.parse("telletix://hide/"+trip.getString("id"))).putExtra("id",trip.getString("id")).putExtra("date",date),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification lasts until the last leg's arrival plus the final walk plus 15 minutes,
    // counted from midnight of the date. An arrival of 480 (08:00) with a 5-minute walk gives 500,
    // so it expires at 08:20, and a real reminder that is already past this point is not shown.
    int last=trip.getJSONArray("legs").getJSONObject(trip.getJSONArray("legs").length()-1).getInt("arr")+trip.optInt("finalWalk")+15;
    long ttl=LocalDate.parse(date).atStartOfDay(ZONE).plusMinutes(last).toInstant().toEpochMilli()-System.currentTimeMillis(); if(!preview && ttl<=0) return;
    // The hide intent is also the delete intent, so swiping the notification away hides the trip
    // for that day just as the action button does.
    Notification notification=new Notification.Builder(context,CHANNEL).setSmallIcon(R.drawable.tram).setContentTitle(title).setContentText(body.replace('\n',' ')).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setDeleteIntent(hide).setOngoing(!preview).setOnlyAlertOnce(true).setShowWhen(false).setTimeoutAfter(preview ? 120000 : ttl).addAction(new Notification.Action.Builder(null,"Dnes skrýt",hide).build()).build();
    // Tagged with the trip id, so each trip has one notification and a later notify replaces it.
    manager.notify(trip.getString("id"),1,notification);
  }
}
