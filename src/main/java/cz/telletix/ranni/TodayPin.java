/*
 * Keeps one pinned journey for today in preferences and shows it as an ongoing low-importance
 * notification, with optional background monitoring. install checks and stores the pin under KEY,
 * sets the WATCH flag, then starts or stops the monitor service and posts the notification that
 * notification builds. saved reloads and rechecks the stored pin, and clear removes every trace of
 * it. Live-check results kept under LIVE replace the stored legs and status text. Buttons on the
 * notification send broadcasts back to onReceive, which pauses, unpins or refreshes the reminder.
 */
package cz.telletix.ranni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayPin extends BroadcastReceiver {
    /**
     * KEY holds the pinned journey JSON, LIVE the latest live-check JSON and WATCH the monitoring
     * flag, all in the same preferences used by saved, install, pause and clear.
     */
    static final String KEY = "today-pin-v1";
    static final String LIVE = "today-live-v1";
    static final String WATCH = "today-watch-v1";
    static final String CHANNEL = "dnesni-cesta";
    /**
     * Used as the notification id and as the request code of the open and DISMISS_TODAY pending
     * intents; 401 is a second notification that install and clear also cancel.
     */
    static final int ID = 400;
    /**
     * Day comparisons and displayed times use Prague time, not the device zone.
     */
    static final ZoneId ZONE = ZoneId.of("Europe/Prague");

    /**
     * Takes epoch seconds and returns a 24-hour time string; for example, 0 gives 01:00.
     */
    static String clock(long unix){return Instant.ofEpochSecond(unix).atZone(ZONE).format(DateTimeFormatter.ofPattern("HH:mm"));}
    /**
     * Replaces each control character with a space instead of removing it, so the length check at
     * 180 counts them; a missing field throws from getString. Callers use it both to check a name
     * and to display it.
     */
    static String label(JSONObject value,String field) throws Exception {String clean=value.getString(field).replaceAll("[\\p{Cntrl}]", " "); if(clean.length()>180) throw new Exception("Neplatný název zastávky."); return clean;}
    static JSONObject validate(String text) throws Exception { return validate(text,false); }
    /**
     * Accepts only text under 200000 chars with schema 1, a date matching the departure's Prague
     * date (and today's date unless allowCompleted), a departure between 48 hours ago and 24 hours
     * ahead, an arrival that has not passed, is not before departure and is at most 24 hours
     * later, no invalid flag, and 1 to 8 chronological legs.
     */
    static JSONObject validate(String text,boolean allowCompleted) throws Exception {
        if(text==null||text.length()>200_000) throw new Exception("Cesta je příliš velká.");
        JSONObject root=new JSONObject(text); JSONObject journey=root.getJSONObject("journey"); long now=Instant.now().getEpochSecond(); long departure=journey.getLong("departure"); long arrival=journey.getLong("arrival"); String today=LocalDate.now(ZONE).toString(); String serviceDate=Instant.ofEpochSecond(departure).atZone(ZONE).toLocalDate().toString();
        // With allowCompleted, a journey arriving at 10:00 still passes at 11:30, because the
        // grace is 7200 s (2 hours); without it, the same journey fails.
        long grace=allowCompleted?7_200:0;
        if(root.getInt("schema")!=1 || !root.getString("date").equals(serviceDate) || (!allowCompleted&&!today.equals(serviceDate)) || departure>now+86_400 || departure<now-172_800) throw new Exception("Lze připnout jen dnešní cestu.");
        if(arrival+grace<=now || arrival<departure || arrival-departure>86_400 || journey.optBoolean("invalid")) throw new Exception("Tuto cestu už nelze připnout.");
        JSONArray legs=journey.getJSONArray("legs"); if(legs.length()<1||legs.length()>8) throw new Exception("Neplatná cesta.");
        // Starting from the journey departure stops the first leg from leaving earlier; each later
        // leg may leave exactly when the previous one arrives, but not before.
        long previousArrival=departure;
        // The label calls only check the names; their results are discarded.
        for(int i=0;i<legs.length();i++){JSONObject leg=legs.getJSONObject(i); long legDeparture=leg.getLong("departure"),legArrival=leg.getLong("arrival"); if(legDeparture<previousArrival || legArrival<legDeparture || legArrival>arrival) throw new Exception("Přestupy nevycházejí."); previousArrival=legArrival; label(leg,"line"); label(leg.getJSONObject("from"),"name"); label(leg.getJSONObject("to"),"name");}
        return root;
    }
    // While watching, the pin stays 15 minutes past the latest known arrival.
    static JSONObject saved(Context context){try{JSONObject pin=validate(Core.prefs(context).getString(KEY,null),true); if(!PidScope.pin(pin)){clear(context); return null;} long arrival=pin.getJSONObject("journey").getLong("arrival"),liveArrival=arrival; if(Core.prefs(context).getBoolean(WATCH,false)) liveArrival=Math.max(arrival,live(context).optLong("lastKnownArrival",arrival))+900; return liveArrival<=Instant.now().getEpochSecond()?null:pin;}catch(Exception ignored){return null;}}
    /**
     * Never returns null: a missing or unparsable value becomes an empty object.
     */
    static JSONObject live(Context context){try{return new JSONObject(Core.prefs(context).getString(LIVE,"{}"));}catch(Exception e){return new JSONObject();}}
    static void channel(Context context){context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"Dnešní cesta",NotificationManager.IMPORTANCE_LOW));}
    /**
     * Distinct request codes (400 unpin, 402 stop) keep the broadcast intents separate, and
     * FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    static PendingIntent action(Context context,String action,int code){Intent intent=new Intent(context,TodayPin.class).setAction(action); return PendingIntent.getBroadcast(context,code,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * CLEAR_TOP with SINGLE_TOP lets an open JourneyActivity receive the intent instead of a new
     * copy being created.
     */
    static PendingIntent open(Context context){Intent intent=new Intent(context,JourneyActivity.class).putExtra("openToday",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); return PendingIntent.getActivity(context,ID,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * Cancels the reminder, drops pin and live data, clears WATCH, stops the monitor and removes
     * both notifications.
     */
    static void clear(Context context){DepartureReminder.cancel(context); Core.prefs(context).edit().remove(KEY).remove(LIVE).putBoolean(WATCH,false).apply(); context.stopService(new Intent(context,JourneyMonitorService.class)); context.getSystemService(NotificationManager.class).cancel(ID); context.getSystemService(NotificationManager.class).cancel(401);}

    /**
     * A request with the same journey id as the currently saved pin counts as a replacement and is
     * checked with the completed-journey grace, so an ongoing journey can be pinned again.
     */
    static void install(Context context,JSONObject requestedPin,boolean monitor) throws Exception {
        if(!PidScope.pin(requestedPin))throw new Exception("Vyhledej cestu v aktuální síti PID.");
        JSONObject previous=saved(context); boolean replacement=previous!=null&&previous.getJSONObject("journey").optString("id").equals(requestedPin.getJSONObject("journey").optString("id"));
        // The notification check comes before anything is saved, so a blocked channel leaves the
        // old state unchanged.
        JSONObject pin=validate(requestedPin.toString(),replacement); channel(context); NotificationManager manager=context.getSystemService(NotificationManager.class); if(!manager.areNotificationsEnabled()||manager.getNotificationChannel(CHANNEL).getImportance()==NotificationManager.IMPORTANCE_NONE)throw new Exception("Povol oznámení Dnešní cesta v nastavení Androidu.");
        // Monitoring needs each leg to have a tripId, a serviceDate shaped like yyyy-mm-dd, and
        // both stop sequences.
        if(monitor)for(int i=0;i<pin.getJSONObject("journey").getJSONArray("legs").length();i++){JSONObject leg=pin.getJSONObject("journey").getJSONArray("legs").getJSONObject(i); if(leg.optString("tripId").isEmpty()||!leg.optString("serviceDate").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")||!leg.has("fromSequence")||!leg.has("toSequence"))throw new Exception("Vyhledej cestu znovu, chybí údaje pro hlídání.");}
        // LIVE is removed so results from an earlier pin are never shown with the new one.
        DepartureReminder.cancel(context); manager.cancel(401); Core.prefs(context).edit().putString(KEY,pin.toString()).remove(LIVE).putBoolean(WATCH,monitor).apply();
        // If the service cannot start, the pin stays saved and shown without monitoring, WATCH
        // goes back to false, and the exception tells the caller.
        if(monitor)try{context.startForegroundService(new Intent(context,JourneyMonitorService.class));}catch(Exception e){Core.prefs(context).edit().putBoolean(WATCH,false).apply(); manager.notify(ID,notification(context,pin,null,false)); throw new Exception("Android hlídání nespustil. Otevři aplikaci a zkus Hlídat znovu.");}
        else{context.stopService(new Intent(context,JourneyMonitorService.class)); manager.notify(ID,notification(context,pin,null,false));}
    }
    /**
     * Pins without monitoring.
     */
    static void show(Context context,JSONObject requestedPin) throws Exception {install(context,requestedPin,false);}

    /**
     * Live legs replace the stored ones when present; the final arrival adds finalWalk seconds to
     * the last leg's arrival.
     */
    static Notification notification(Context context,JSONObject pin,JSONObject live,boolean monitored) throws Exception {
        // Reading the first departure only makes a missing value throw before any text is built.
        channel(context); JSONObject journey=pin.getJSONObject("journey"); JSONArray legs=live!=null&&live.optJSONArray("legs")!=null?live.getJSONArray("legs"):journey.getJSONArray("legs"); legs.getJSONObject(0).getLong("departure"); long finalArrival=legs.getJSONObject(legs.length()-1).getLong("arrival")+journey.optLong("finalWalk"); StringBuilder body=new StringBuilder();
        // Delays round to whole minutes with Math.round: 90 s late shows +2 min, 90 s early shows
        // -1 min, and anything under 30 s either way shows on time. A delay is shown only while
        // monitored, with fresh live data and a live departure.
        for(int i=0;i<legs.length();i++){JSONObject leg=legs.getJSONObject(i); if(i>0)body.append("\n"); body.append(vehicle(leg.optInt("routeType"))).append(" ").append(label(leg,"line")); if(leg.optBoolean("cancelled")) body.append(" · odřeknuto"); else if(monitored&&live!=null&&PinnedRealtime.fresh(live.optLong("timestamp"),System.currentTimeMillis()/1000)&&leg.optBoolean("departureLive")){int delta=(int)Math.round((double)(leg.getLong("departure")-leg.optLong("scheduledDeparture",leg.getLong("departure")))/60);body.append(delta>0?" · +"+delta+" min":delta<0?" · "+delta+" min":" · včas");} body.append("\n").append(clock(leg.getLong("departure"))).append("  ").append(label(leg.getJSONObject("from"),"name")); body.append("\n").append(clock(leg.getLong("arrival"))).append("  ").append(label(leg.getJSONObject("to"),"name"));}
        String status=monitored?"Kontroluji zpoždění…":"Časy při připnutí · bez hlídání";
        // Later lines override earlier ones: the check time, then the stopped-monitoring text,
        // then any stored message; a risk note goes into the body instead.
        if(live!=null){String state=live.optString("state"); long checkedAt=live.optLong("checkedAt"); if(checkedAt>0)status="Kontrola "+clock(checkedAt)+" · "+(state.equals("complete")?"živé časy":state.equals("partial")?"část časů neověřena":"zpoždění neověřeno");if(!monitored&&checkedAt>0)status="Hlídání zastaveno · poslední kontrola "+clock(checkedAt);if(live.has("message"))status=live.optString("message");if(!live.optString("risk").isEmpty())body.append("\n").append(live.optString("risk"));}
        body.append("\n").append(status);
        String route=label(legs.getJSONObject(0).getJSONObject("from"),"name")+" → "+label(legs.getJSONObject(legs.length()-1).getJSONObject("to"),"name");
        // The compact title names the next departure if DepartureTiming finds one, otherwise the
        // final arrival time.
        JSONObject nextDeparture=DepartureTiming.next(pin,live,System.currentTimeMillis()/1000); String compactTitle=nextDeparture==null?"Příjezd "+clock(finalArrival):vehicle(nextDeparture.optInt("routeType"))+" "+label(nextDeparture,"line")+" · odjezd "+clock(nextDeparture.getLong("departure"));
        // The public version hides the journey on the lock screen, and dismissing the notification
        // unpins the journey through the same DISMISS_TODAY intent as the button.
        Notification.Builder b=new Notification.Builder(context,CHANNEL).setSmallIcon(R.drawable.tram).setContentTitle(compactTitle).setContentText(route).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open(context)).setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(new Notification.Builder(context,CHANNEL).setSmallIcon(R.drawable.tram).setContentTitle("Kolejník · dnešní cesta").build()).setDeleteIntent(action(context,"DISMISS_TODAY",ID)).addAction(new Notification.Action.Builder(null,"Otevřít",open(context)).build());
        if(monitored)b.addAction(new Notification.Action.Builder(null,"Zastavit hlídání",action(context,"STOP_WATCH",402)).build());
        b.addAction(new Notification.Action.Builder(null,"Odepnout",action(context,"DISMISS_TODAY",ID)).build());
        // setWhen takes milliseconds, so the departure seconds are multiplied by 1000 for the
        // countdown.
        if(nextDeparture!=null)b.setSubText("Do odjezdu").setWhen(nextDeparture.getLong("departure")*1000).setUsesChronometer(true).setChronometerCountDown(true).setShowWhen(true);
        // An unmonitored pin disappears at the final arrival; if that time has already passed, the
        // 1000 ms minimum removes it after one second.
        if(!monitored)b.setTimeoutAfter(Math.max(1000,finalArrival*1000-System.currentTimeMillis()));
        // Each build also resyncs the departure reminder with the current pin and live data.
        DepartureReminder.sync(context,pin,live); return b.build();}
    /**
     * Any route type not listed gets the generic name.
     */
    static String vehicle(int type){switch(type){case 0:return"Tramvaj";case 1:return"Metro";case 2:return"Vlak";case 3:return"Autobus";case 4:return"Přívoz";case 7:return"Lanovka";case 11:return"Trolejbus";default:return"Linka";}}
    /**
     * The pin is read before WATCH is cleared, so it is kept for 15 minutes past the latest
     * arrival. The optional message is written into LIVE so later rebuilds keep it, and the
     * notification is rebuilt as unmonitored.
     */
    static void pause(Context context,String message){JSONObject pin=saved(context); JSONObject live=live(context); Core.prefs(context).edit().putBoolean(WATCH,false).apply(); context.stopService(new Intent(context,JourneyMonitorService.class)); if(pin!=null)try{if(message!=null)live.put("message",message); Core.prefs(context).edit().putString(LIVE,live.toString()).apply(); context.getSystemService(NotificationManager.class).notify(ID,notification(context,pin,live,false));}catch(Exception ignored){}}
    /**
     * When WATCH is still set, this queues background work and shows a restoring message without
     * saving it; the notification is still built as unmonitored.
     */
    static void restore(Context context){JSONObject pin=saved(context); if(pin==null) return; try{JSONObject live=live(context); if(Core.prefs(context).getBoolean(WATCH,false)){live.put("message","Obnovuji kontrolu na pozadí");JourneyPlans.enqueue(context,true);} context.getSystemService(NotificationManager.class).notify(ID,notification(context,pin,live,false));}catch(Exception ignored){}}
    /**
     * Actions not listed here are ignored.
     */
    @Override public void onReceive(Context context,Intent intent){String action=intent.getAction(); if("STOP_WATCH".equals(action))pause(context,null); else if("DEPARTURE_REMINDER".equals(action)||"DEPARTURE_TICK".equals(action))DepartureReminder.refresh(context); else if("DISMISS_TODAY".equals(action))clear(context);}
}
