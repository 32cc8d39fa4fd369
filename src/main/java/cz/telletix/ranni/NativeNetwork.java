/*
 * Builds an in-memory transit network from a streamed timetable and answers journey queries on it.
 * The constructor packs trips into int arrays and derives stop groups, transfer rules and walking
 * edges in both directions. plan projects the day's trips with any realtime delays through
 * project, indexes them by stop, and repeatedly runs scan. scan is a round-based search that
 * alternates walk() over edges with one ride per round, up to eight rides. serialize turns the
 * winning labels into JSON journeys, which plan filters, ranks and annotates with transfer
 * alternatives, and assess replays a saved journey against fresh data. Arrive-by searches reuse
 * the same code on negated times with reversed edges.
 */
package cz.telletix.ranni;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stops are referred to everywhere by their position in the stops list, so every per-stop list,
 * map key and bitset below uses that position. The constructor fills every field and later code
 * only reads them, except walkLimit, which plan and assess overwrite from their query before any
 * walking.
 */
public final class NativeNetwork {
    /**
     * route indexes both routes and counterTimes, and service is looked up in a date's active set.
     * rows is the packed array whose times are seconds from the service day's base, so values of
     * 86400 or more fall on the next calendar day.
     */
    record RawTrip(String id,String service,int route,String headsign,int[] rows){}
    /**
     * arr and dep are epoch seconds after any realtime delay, and the scheduled pair keeps the
     * timetable times. The live flags are true only where project took a delay from realtime data.
     * sequence matches realtime stopSequence values and the fromSequence and toSequence stored in
     * journey legs.
     */
    record Row(int stop,long arr,long dep,long scheduledArr,long scheduledDep,int pickup,int dropoff,int sequence,int operation,boolean arrivalLive,boolean departureLive){}
    /**
     * A trip bound to one ISO service date. key() joins date and id because project can emit the
     * same trip id for neighbouring dates, and plan, transferChoices and assess look trips up by
     * this key.
     */
    record Trip(String id,String date,JSONArray route,String headsign,List<Row> rows){String key(){return date+"|"+id;}}
    // Each packed row holds 7 ints: stop, arrival, departure, pickup, dropoff, sequence, operation.
    static final class ScheduledRows extends AbstractList<Row> implements RandomAccess{
        /**
         * data is the RawTrip array itself, not a copy; epoch is base() of the trip's service
         * date; platforms marks type-0 stops, the only stops whose timetable pickup and dropoff
         * codes are kept.
         */
        final int[]data;final long epoch;final BitSet platforms;
        ScheduledRows(int[]data,long epoch,BitSet platforms){this.data=data;this.epoch=epoch;this.platforms=platforms;}
        /**
         * Row count; rows are never stored, only rebuilt on demand.
         */
        public int size(){return data.length/7;}
        /**
         * Allocates a fresh Row on each call, with actual and scheduled times both equal to epoch
         * plus the offset and both live flags false. At a non-platform stop pickup and dropoff
         * become 1, which allowed() rejects, so such stops are passed through but never boarded or
         * left. Example: epoch E and packed row 9, 30000, 30060, 0, 0, 4, 2 at a platform stop
         * give arr E+30000, dep E+30060, pickup and dropoff 0, sequence 4.
         */
        public Row get(int i){if(i<0||i>=size())throw new IndexOutOfBoundsException();int b=i*7;return new Row(data[b],epoch+data[b+1],epoch+data[b+2],epoch+data[b+1],epoch+data[b+2],platforms.get(data[b])?data[b+3]:1,platforms.get(data[b])?data[b+4]:1,data[b+5],data[b+6],false,false);}
    }
    /**
     * board is the row where the search got on, which in an arrive-by search is the row the
     * passenger actually leaves; serialize swaps the two back. ready is the search-axis time from
     * which the trip could be caught, and estimated records whether the walk before boarding used
     * an estimated edge.
     */
    record Ride(Trip trip,Row board,Row alight,long ready,boolean estimated){}
    /**
     * A search label. time is on the search axis (epoch seconds, negated in arrive-by searches),
     * end is the stop where the label's ride or origin is, walk counts seconds walked since then,
     * and prev links to the label the ride started from. physical turns false once a rule edge is
     * crossed; trip-bound rule edges set restricted, which blocks further walking, and allowed,
     * the only trip ready() will then accept. copy() is shallow, so copies share ride and the prev
     * chain.
     */
    static class State{long time;int walk,end;boolean estimated,physical=true,restricted;String allowed="";Ride ride;State prev;State(long time,int end){this.time=time;this.end=end;}State copy(){State copy=new State(time,end);copy.walk=walk;copy.estimated=estimated;copy.physical=physical;copy.restricted=restricted;copy.allowed=allowed;copy.ride=ride;copy.prev=prev;return copy;}}
    /**
     * Inverted index from stop to the trips calling there, so scan can pick candidate trips for
     * the stops reached in a round without testing every trip.
     */
    static final class TripIndex{
        /**
         * byStop[s] holds positions in trips, one entry per call, so a trip calling at s twice is
         * listed twice.
         */
        final List<Trip>trips;final int[][]byStop;
        /**
         * Two passes: the first counts calls per stop so each array gets its exact size, then
         * counts is zeroed and reused as a per-stop write cursor. Example: trip 0 calling at A and
         * B and trip 1 calling at B and C give byStop[B] = {0, 1}.
         */
        TripIndex(List<Trip>trips,int stops){this.trips=trips;int[]counts=new int[stops];for(Trip trip:trips)for(int i=0;i<trip.rows.size();i++)counts[stop(trip,i)]++;byStop=new int[stops][];for(int i=0;i<stops;i++)byStop[i]=new int[counts[i]];Arrays.fill(counts,0);for(int i=0;i<trips.size();i++){Trip trip=trips.get(i);for(int r=0;r<trip.rows.size();r++){int stop=stop(trip,r);byStop[stop][counts[stop]++]=i;}}}
        /**
         * For ScheduledRows the stop is read straight from the packed array, avoiding the Row that
         * get() would allocate; other lists go through Row.stop.
         */
        static int stop(Trip trip,int row){return trip.rows instanceof ScheduledRows scheduled?scheduled.data[row*7]:trip.rows.get(row).stop;}
        /**
         * Union of trips calling at any given stop; scan intersects the result with its own
         * time-window mask.
         */
        BitSet reachable(Set<Integer>stops){BitSet out=new BitSet(trips.size());for(int stop:stops)for(int trip:byStop[stop])out.set(trip);return out;}
    }
    /**
     * A walking step of the given seconds towards to. rule is set only on edges built from
     * transfer rules, and walk() checks its trip ids before letting a label take it; estimated is
     * carried into labels and reported as estimated walking.
     */
    record Edge(int to,int seconds,boolean estimated,Rule rule){}
    /**
     * Work item for walk(): labels is the per-stop map the state was stored in and key its entry
     * there, so walk() can tell whether a better state has since replaced it.
     */
    record Queue(int stop,Map<String,State>labels,String key,State state){}
    /**
     * type 3 forbids the transfer; min is the required transfer time in seconds, 0 meaning the
     * default; incoming and outgoing name the trip to leave and to board, an empty string matching
     * any trip.
     */
    record Rule(int from,int to,int type,int min,String incoming,String outgoing){}
    /**
     * Route type codes (route element 2) accepted when a query asks for rail mode. platformStops
     * marks type-0 stops.
     */
    static final Set<Integer>RAIL=Set.of(0,1,2,100,109,400,900);final BitSet platformStops=new BitSet();
    /**
     * Zone for parsing query times, for service day bases and for checking continuation dates.
     */
    static final ZoneId ZONE=ZoneId.of("Europe/Prague");
    /**
     * walkLimit caps, in seconds, the walking a label may gather since its last ride or its
     * origin.
     */
    int walkLimit=600;String sha;String start,end;
    /**
     * serialize reads each route array as routeId at element 0, line at 1 and route type at 2.
     */
    final List<JSONObject>stops=new ArrayList<>();final List<JSONArray>routes=new ArrayList<>();
    /**
     * sourceStations maps a source station id to all its cis-rail platform stops.
     */
    final List<RawTrip>rawTrips=new ArrayList<>();final Map<String,List<Integer>>sourceStations=new HashMap<>();
    /**
     * active maps an ISO date to the service ids running that day, and plan accepts only dates
     * present here.
     */
    final Map<String,Set<String>>active=new HashMap<>();final Map<String,Integer>stopIndex=new HashMap<>();
    /**
     * groups keys type-0 stops by group and name; searchGroups merges cis-ostrava groups sharing a
     * name under one search id.
     */
    final Map<String,List<Integer>>groups=new HashMap<>(),searchGroups=new HashMap<>();
    /**
     * Maps a groups key to the searchGroups id that stands in for it.
     */
    final Map<String,String>searchAliases=new HashMap<>();
    /**
     * rules[from][to] lists every rule for the stop pair, including same-stop rules that create no
     * walking edge.
     */
    final Map<Integer,Map<Integer,List<Rule>>>rules=new HashMap<>();
    /**
     * Trip ids that a rule names as incoming at its from stop, or as outgoing at its to stop for
     * reverse searches; key() gives labels on these trips their own entry so rule-specific
     * transfers survive label merging.
     */
    final Map<Integer,Set<String>>specialForward=new HashMap<>(),specialReverse=new HashMap<>();
    /**
     * paths holds each stop's outgoing edges; reversePaths holds the same edges under their target
     * for arrive-by searches.
     */
    final List<List<Edge>>paths=new ArrayList<>(),reversePaths=new ArrayList<>();
    /**
     * Parallel to routes; the per-sequence entry is passed to SourceTimes.valid.
     */
    final List<Map<Integer,SourceTimes.Counter>>counterTimes=new ArrayList<>();
    /**
     * Per-stop key() result for the most common ride label, saving a string build each time it is
     * needed.
     */
    String[]ordinaryRideKeys;

    /**
     * Streams the timetable so trips never become org.json objects. Each trip is read as id,
     * service, route index, headsign, one skipped element and an array of seven-int rows packed
     * into an int array that starts at 32 rows, doubles when full and is trimmed at the end. Other
     * top-level members go through small(), unknown names are skipped, and all derived structures
     * are built after the loop, so member order does not matter. Unless schema is 2 and both stops
     * and trips are present, an IOException is thrown.
     */
    public NativeNetwork(Reader input,JSONObject overlay)throws Exception{int schema=0;List<int[]>rawPaths=new ArrayList<>();List<Rule>rawRules=new ArrayList<>();try(JsonReader reader=new JsonReader(input)){reader.beginObject();while(reader.hasNext())switch(reader.nextName()){case"schema"->schema=reader.nextInt();case"sha256"->sha=reader.nextString();case"start"->start=reader.nextString();case"end"->end=reader.nextString();case"stops"->{reader.beginArray();while(reader.hasNext())stops.add(object(reader));reader.endArray();}case"routes"->{reader.beginArray();while(reader.hasNext())routes.add((JSONArray)small(reader));reader.endArray();}case"active"->{reader.beginObject();while(reader.hasNext()){String key=reader.nextName();Set<String>ids=new HashSet<>();reader.beginArray();while(reader.hasNext())ids.add(reader.nextString());reader.endArray();active.put(key,ids);}reader.endObject();}case"paths"->{reader.beginArray();while(reader.hasNext()){JSONArray path=(JSONArray)small(reader);rawPaths.add(new int[]{path.getInt(0),path.getInt(1),path.getInt(2),path.getBoolean(3)?1:0});}reader.endArray();}case"transfers"->{reader.beginArray();while(reader.hasNext()){JSONArray transfer=(JSONArray)small(reader);rawRules.add(new Rule(transfer.getInt(0),transfer.getInt(1),transfer.getInt(2),transfer.getInt(3),transfer.optString(4),transfer.optString(5)));}reader.endArray();}case"trips"->{reader.beginArray();while(reader.hasNext()){reader.beginArray();String id=reader.nextString(),service=reader.nextString();int route=reader.nextInt();String head=reader.nextString();reader.skipValue();int[]rows=new int[32*7];int size=0;reader.beginArray();while(reader.hasNext()){if(size+7>rows.length)rows=Arrays.copyOf(rows,rows.length*2);reader.beginArray();for(int i=0;i<7;i++) rows[size++]=reader.nextInt();reader.endArray();}reader.endArray();reader.endArray();rawTrips.add(new RawTrip(id,service,route,head,Arrays.copyOf(rows,size)));}reader.endArray();}default->reader.skipValue();}reader.endObject();}if(schema!=2||stops.isEmpty()||rawTrips.isEmpty())throw new IOException("Neplatný jízdní řád.");
        ordinaryRideKeys=new String[stops.size()];
        for(int i=0;i<stops.size();i++){
            // Equals what key() builds for a ride label at stop i with no special trip, no allowed
            // trip, physical true and restricted false; for stop 4 it is "4|*||true|false".
            ordinaryRideKeys[i]=i+"|*||true|false";
            // Both adjacency lists exist for every stop before any add() call below, which indexes
            // them by stop position.
            JSONObject stop=stops.get(i);stopIndex.put(stop.getString("id"),i);if(stop.optInt("type")==0)platformStops.set(i);paths.add(new ArrayList<>());reversePaths.add(new ArrayList<>());
            // Filed under sourceStopId, falling back to the stop's own id, so indices() can
            // resolve a source station id.
            if(stop.optInt("type")==0&&stop.optString("source").equals("cis-rail"))sourceStations.computeIfAbsent(stop.optString("sourceStopId",stop.getString("id")),key->new ArrayList<>()).add(i);
            // A stop without a group gets the key "|name".
            if(stop.optInt("type")==0)groups.computeIfAbsent(stop.optString("group")+"|"+stop.getString("name"),k->new ArrayList<>()).add(i);
        }
        // Only the first stop's source decides. Example: cis-ostrava groups "g1|Centrum" and
        // "g2|Centrum" both feed "search:cis-ostrava|Centrum" and are both recorded as aliases, so
        // groupedStops offers one choice and indices() resolves either key to the merged list.
        for(Map.Entry<String,List<Integer>>entry:groups.entrySet()){JSONObject first=stops.get(entry.getValue().get(0));if(!first.optString("source").equals("cis-ostrava"))continue;String searchId="search:cis-ostrava|"+first.getString("name");searchGroups.computeIfAbsent(searchId,k->new ArrayList<>()).addAll(entry.getValue());searchAliases.put(entry.getKey(),searchId);}
        // Input paths become edges only now, once every stop has its lists; element 3 is the
        // estimated flag.
        for(int[]path:rawPaths)add(path[0],path[1],path[2],path[3]!=0,null);
        // A type-4 stop whose parent is a type-0 stop is joined to it both ways at zero seconds,
        // exact and ruleless.
        for(int i=0;i<stops.size();i++){JSONObject stop=stops.get(i);Integer parent=stopIndex.get(stop.optString("parent"));if(stop.optInt("type")==4&&parent!=null&&stops.get(parent).optInt("type")==0){add(i,parent,0,false,null);add(parent,i,0,false,null);}}
        // Built in route order so raw.route indexes counterTimes exactly as it indexes routes.
        for(JSONArray route:routes)counterTimes.add(SourceTimes.counterTimes(route));
        // Every rule is stored for ready(), and its trip ids are registered for key(). A rule
        // between two different stops that is not type 3 also becomes a walking edge carrying the
        // rule, costing min seconds when positive, else 120 seconds marked estimated. Example: a
        // rule from 3 to 7 with min 0 adds a 120 s estimated edge, while a rule from 3 to 3 adds
        // none and only affects ready().
        for(Rule rule:rawRules){rules.computeIfAbsent(rule.from,k->new HashMap<>()).computeIfAbsent(rule.to,k->new ArrayList<>()).add(rule);if(!rule.incoming.isEmpty())specialForward.computeIfAbsent(rule.from,k->new HashSet<>()).add(rule.incoming);if(!rule.outgoing.isEmpty())specialReverse.computeIfAbsent(rule.to,k->new HashSet<>()).add(rule.outgoing);if(rule.from!=rule.to&&rule.type!=3)add(rule.from,rule.to,rule.min>0?rule.min:120,rule.min==0,rule);}
        // Overlay edges are used only between stops whose overlay position lies within about 40 m of the timetable one.
        if(overlay!=null&&overlay.optInt("schema")==1){Set<String>valid=new HashSet<>();JSONObject coord=overlay.getJSONObject("stops");for(Iterator<String>ids=coord.keys();ids.hasNext();){String id=ids.next();Integer index=stopIndex.get(id);if(index==null)continue;JSONArray position=coord.getJSONArray(id);JSONObject stop=stops.get(index);if(Math.hypot((stop.getDouble("lat")-position.getDouble(0))*111_200,(stop.getDouble("lon")-position.getDouble(1))*71_500)<=40)valid.add(id);}JSONArray edges=overlay.getJSONArray("edges");for(int i=0;i<edges.length();i++){JSONArray edge=edges.getJSONArray(i);String from=edge.getString(0),to=edge.getString(1);int seconds=edge.getInt(2);if(valid.contains(from)&&valid.contains(to)&&seconds>=0&&seconds<=1200)add(stopIndex.get(from),stopIndex.get(to),seconds,true,null);}}
    }
    /**
     * The cast fails if the next value is not an object.
     */
    static JSONObject object(JsonReader reader)throws Exception{return(JSONObject)small(reader);}
    /**
     * Recursively converts the next streamed value. Numbers are parsed from their text as Double,
     * so integers come back through getInt. JSON null becomes JSONObject.NULL, and any other token
     * ends the parse with the invalid-timetable IOException.
     */
    static Object small(JsonReader reader)throws Exception{return switch(reader.peek()){case BEGIN_OBJECT->{JSONObject object=new JSONObject();reader.beginObject();while(reader.hasNext())object.put(reader.nextName(),small(reader));reader.endObject();yield object;}case BEGIN_ARRAY->{JSONArray array=new JSONArray();reader.beginArray();while(reader.hasNext())array.put(small(reader));reader.endArray();yield array;}case STRING->reader.nextString();case NUMBER->Double.valueOf(reader.nextString());case BOOLEAN->reader.nextBoolean();case NULL->{reader.nextNull();yield JSONObject.NULL;}default->throw new IOException("Neplatný jízdní řád.");};}
    /**
     * In reversePaths the edge sits under to and points back at from, so an arrive-by walk follows
     * edges backwards with the same seconds, flag and rule.
     */
    void add(int from,int to,int seconds,boolean estimated,Rule rule){paths.get(from).add(new Edge(to,seconds,estimated,rule));reversePaths.get(to).add(new Edge(from,seconds,estimated,rule));}
    /**
     * Resolution order: an aliased group key or a search id gives the merged search group, then a
     * plain group key, then a source station id, then a single stop id; anything else throws. A
     * cis-ostrava group key therefore yields the whole merged list, not just its own stops.
     */
    List<Integer>indices(String value)throws Exception{String search=searchAliases.getOrDefault(value,value);if(searchGroups.containsKey(search))return searchGroups.get(search);if(groups.containsKey(value))return groups.get(value);if(sourceStations.containsKey(value))return sourceStations.get(value);if(!stopIndex.containsKey(value))throw new Exception("Zastávka už není v jízdním řádu. Vyber ji znovu.");return List.of(stopIndex.get(value));}
    /**
     * Offers each group not merged into a search group, plus each search group with the sorted
     * keys of the groups it absorbed as aliases, all ordered by name with a Czech collator.
     */
    JSONArray groupedStops()throws JSONException{List<JSONObject>list=new ArrayList<>();for(Map.Entry<String,List<Integer>>entry:groups.entrySet())if(!searchAliases.containsKey(entry.getKey()))list.add(searchChoice(entry.getKey(),entry.getValue()));for(Map.Entry<String,List<Integer>>group:searchGroups.entrySet()){JSONObject option=searchChoice(group.getKey(),group.getValue());List<String>aliases=new ArrayList<>();for(Map.Entry<String,String>alias:searchAliases.entrySet())if(alias.getValue().equals(group.getKey()))aliases.add(alias.getKey());Collections.sort(aliases);option.put("aliases",new JSONArray(aliases));list.add(option);}Collator czech=Collator.getInstance(Locale.forLanguageTag("cs-CZ"));list.sort((first,second)->czech.compare(first.optString("name"),second.optString("name")));return new JSONArray(list);}
    /**
     * Name, zone and coordinates come from the list's first stop, with 0 for missing coordinates.
     */
    JSONObject searchChoice(String id,List<Integer>indices)throws JSONException{JSONObject stop=stops.get(indices.get(0));return new JSONObject().put("id",id).put("name",stop.getString("name")).put("zone",stop.optString("zone")).put("lat",stop.optDouble("lat",0)).put("lon",stop.optDouble("lon",0));}
    /**
     * allowed accepts codes 0 and 3 only. base returns local noon minus twelve hours, the zero of
     * timetable offsets, so offset 43200 always maps to local noon even on a clock-change day,
     * when base lies an hour off midnight. delay prefers an absolute time (time minus scheduled),
     * then an explicit delay, else the fallback.
     */
    static boolean allowed(int option){return option==0||option==3;}static long base(String date){return LocalDate.parse(date).atTime(12,0).atZone(ZONE).toEpochSecond()-43200;}static Long delay(JSONObject event,long scheduled,Long fallback){if(event==null)return fallback;if(event.has("time"))return event.optLong("time")-scheduled;return event.has("delay")?event.optLong("delay"):fallback;}
    /**
     * Projects all active trips, with no trip id filter.
     */
    List<Trip>project(String date,JSONObject live,long requestNow)throws Exception{return project(date,live,requestNow,null);}
    /**
     * Keeps fresh realtime trip updates from a full-dataset feed (eight-digit startDate,
     * relationship 0, 3 or 7) unless a compact realtime object is given. It then projects trips of
     * the previous day, the day and the next day: previous-day trips only if their last departure
     * offset is at least 86400, next-day ones only if they start by offset 43200. Trips whose
     * update has relationship 3 or 7 are dropped; without an update, rows stay packed. Delays flow
     * downstream: trip delay 120 and departure delay 300 at sequence 3 give +120 before, arrival
     * +120 and departure +300 there, +300 after. A row failing SourceTimes.valid drops the trip.
     */
    List<Trip>project(String date,JSONObject live,long requestNow,Set<String>tripIds)throws Exception{CompactRealtime compactRealtime=live==null?null:live.opt("_compactRealtime") instanceof CompactRealtime value?value:null;Map<String,JSONObject>realtime=new HashMap<>();JSONObject feed=live==null?null:live.optJSONObject("feed");JSONObject header=feed==null?null:feed.optJSONObject("header");if(header!=null&&PinnedRealtime.fresh(header.optLong("timestamp"),requestNow)&&header.optInt("incrementality")==0){JSONArray entities=feed.optJSONArray("entity");if(entities!=null)for(int i=0;i<entities.length();i++){JSONObject entry=entities.getJSONObject(i),update=entry.optJSONObject("tripUpdate"),trip=update==null?null:update.optJSONObject("trip");if(entry.optBoolean("isDeleted")||trip==null||!PinnedRealtime.fresh(update.optLong("timestamp",header.optLong("timestamp")),requestNow))continue;String tripDate=trip.optString("startDate");int relation=trip.optInt("scheduleRelationship");if(tripDate.matches("\\d{8}")&&(relation==0||relation==3||relation==7))realtime.put(tripDate+"|"+trip.optString("tripId"),update);}}List<Trip>out=new ArrayList<>();for(int offset=-1;offset<=1;offset++){String tripDate=LocalDate.parse(date).plusDays(offset).toString();Set<String>ids=active.getOrDefault(tripDate,Collections.emptySet());if(ids.isEmpty())continue;long epoch=base(tripDate);for(RawTrip raw:rawTrips){if(tripIds!=null&&!tripIds.contains(raw.id)||!ids.contains(raw.service)||raw.rows.length<14)continue;if(offset<0&&raw.rows[raw.rows.length-5]<86_400||offset>0&&raw.rows[1]>43_200)continue;JSONObject update=compactRealtime==null?realtime.get(tripDate.replace("-","")+"|"+raw.id):compactRealtime.trip(tripDate.replace("-",""),raw.id,requestNow);if(update!=null&&Set.of(3,7).contains(update.getJSONObject("trip").optInt("scheduleRelationship")))continue;Map<Integer,SourceTimes.Counter>expected=counterTimes.get(raw.route);if(expected==null)continue;if(update==null){long lastArrival=Long.MIN_VALUE,lastDeparture=Long.MIN_VALUE;boolean invalid=false;for(int at=0;at<raw.rows.length;at+=7){long arrival=raw.rows[at+1],departure=raw.rows[at+2];if(!SourceTimes.valid(arrival,departure,lastArrival,lastDeparture,arrival,departure,arrival,departure,expected.isEmpty()?null:expected.get(raw.rows[at+5]))){invalid=true;break;}lastArrival=arrival;lastDeparture=departure;}if(!invalid)out.add(new Trip(raw.id,tripDate,routes.get(raw.route),raw.headsign,new ScheduledRows(raw.rows,epoch,platformStops)));continue;}Map<Integer,JSONObject>bySequence=new HashMap<>();Map<String,JSONObject>byStop=new HashMap<>();JSONArray updates=update==null?null:update.optJSONArray("stopTimeUpdate");if(updates!=null)for(int i=0;i<updates.length();i++){JSONObject change=updates.getJSONObject(i);if(change.has("stopSequence"))bySequence.put(change.getInt("stopSequence"),change);else if(change.has("stopId"))byStop.put(change.getString("stopId"),change);}Long trainDelay=update!=null&&update.has("delay")?update.getLong("delay"):null;List<Row>rows=new ArrayList<>();long previousArrival=Long.MIN_VALUE,previousDeparture=Long.MIN_VALUE;for(int at=0;at<raw.rows.length;at+=7){int[]row=Arrays.copyOfRange(raw.rows,at,at+7);JSONObject stopUpdate=bySequence.getOrDefault(row[5],byStop.get(stops.get(row[0]).getString("id")));int relationship=stopUpdate==null?0:stopUpdate.optInt("scheduleRelationship");if(relationship==2)trainDelay=null;long scheduledArrival=row[1]+epoch,scheduledDeparture=row[2]+epoch;Long arrivalDelay=relationship==2?null:delay(stopUpdate==null?null:stopUpdate.optJSONObject("arrival"),scheduledArrival,trainDelay),departureDelay=relationship==2?null:delay(stopUpdate==null?null:stopUpdate.optJSONObject("departure"),scheduledDeparture,arrivalDelay);if(stopUpdate!=null&&relationship!=1)trainDelay=departureDelay;long actualArrival=scheduledArrival+(arrivalDelay==null?0:arrivalDelay),actualDeparture=scheduledDeparture+(departureDelay==null?0:departureDelay);if(!SourceTimes.valid(actualArrival,actualDeparture,previousArrival,previousDeparture,scheduledArrival,scheduledDeparture,row[1],row[2],expected.isEmpty()?null:expected.get(row[5]))){rows.clear();break;}String stopId=stopUpdate==null?"":stopUpdate.optString("stopId");if(stopUpdate!=null&&stopUpdate.optJSONObject("stopTimeProperties")!=null)stopId=stopUpdate.getJSONObject("stopTimeProperties").optString("assignedStopId",stopId);Integer assigned=stopId.isEmpty()?Integer.valueOf(row[0]):stopIndex.get(stopId);boolean ordinary=assigned!=null&&stops.get(assigned).optInt("type")==0;rows.add(new Row(ordinary?assigned:row[0],actualArrival,actualDeparture,scheduledArrival,scheduledDeparture,relationship==1||!ordinary?1:row[3],relationship==1||!ordinary?1:row[4],row[5],row[6],arrivalDelay!=null,departureDelay!=null));previousArrival=actualArrival;previousDeparture=actualDeparture;}if(!rows.isEmpty())out.add(new Trip(raw.id,tripDate,routes.get(raw.route),raw.headsign,rows));}}return out;}
    /**
     * Walking along the whole label chain, used to break ties between labels and between boarding
     * options.
     */
    static int walked(State state){int total=0;for(State current=state;current!=null;current=current.prev)total+=current.walk;return total;}
    /**
     * Labels at a stop compete only within one key. Origin labels key on allowed and restricted. A
     * ride label is special when a rule at its stop names its trip, and then keys on that trip id;
     * unrestricted physical labels with no special trip and no allowed trip share the precomputed
     * ordinary key, so one of them per stop survives.
     */
    String key(State state,boolean reverse){if(state.ride==null)return"origin|"+state.allowed+"|"+state.restricted;boolean special=(reverse?specialReverse:specialForward).getOrDefault(state.end,Collections.emptySet()).contains(state.ride.trip.id);if(!special&&state.allowed.isEmpty()&&state.physical&&!state.restricted)return ordinaryRideKeys[state.end];return state.end+"|"+(special?state.ride.trip.id:"*")+"|"+state.allowed+"|"+state.physical+"|"+state.restricted;}
    /**
     * Returns the search-axis time from which trip can be boarded at stop, or null. Origin labels
     * need no transfer time. Among matching rules the one naming the most trips wins, with ties
     * keeping the first; type 3 forbids, and a label that crossed a rule edge may not change
     * between different stops whose rules all fail to match. Walking counts toward the required
     * time: alighting at 1000, walking 60 s to time 1060, rule min 180 and buffer 300 give 1060 −
     * 60 + max(60, 180) + 300 = 1480. A same-stop change without a positive rule minimum needs 120
     * s.
     */
    Long ready(State state,int stop,Trip trip,boolean reverse,int buffer){if(state.ride==null)return state.time;if(!state.allowed.isEmpty()&&!state.allowed.equals(trip.id))return null;int from=reverse?stop:state.end,to=reverse?state.end:stop;List<Rule>alternatives=rules.getOrDefault(from,Collections.emptyMap()).getOrDefault(to,Collections.emptyList());Rule selected=null;int score=-1;for(Rule rule:alternatives){String incoming=reverse?trip.id:state.ride.trip.id,outgoing=reverse?state.ride.trip.id:trip.id;if(!rule.incoming.isEmpty()&&!rule.incoming.equals(incoming)||!rule.outgoing.isEmpty()&&!rule.outgoing.equals(outgoing))continue;int current=(rule.incoming.isEmpty()?0:1)+(rule.outgoing.isEmpty()?0:1);if(current>score){selected=rule;score=current;}}if(selected!=null&&selected.type==3)return null;boolean noTransfer=from!=to&&!alternatives.isEmpty()&&selected==null&&!state.physical;if(noTransfer)return null;int required=selected!=null&&selected.min>0?selected.min:from==to?120:0;return state.time-state.walk+Math.max(state.walk,required)+buffer;}
    /**
     * Ties keep the existing label; the queue entry records map and key so a later replacement
     * makes it stale.
     */
    void offer(Map<Integer,Map<String,State>>frontier,List<Queue>queue,int stop,State state,boolean reverse){Map<String,State>labels=frontier.computeIfAbsent(stop,id->new HashMap<>());String key=key(state,reverse);State current=labels.get(key);if(current!=null&&current.time<=state.time)return;labels.put(key,state);queue.add(new Queue(stop,labels,key,state));}
    /**
     * Expands labels over walking edges in queue order; a label can be improved after it was
     * queued, so entries whose map no longer holds that state are skipped. An edge into a type-4
     * child of the current stop is taken only by a label still at its end stop with no walking,
     * and restricted labels never walk on. A rule edge naming an incoming trip needs the label to
     * have ridden it, and any trip-bound rule edge must start at the label's end stop. Each step
     * adds seconds to time and walk, ORs estimated, clears physical on rule edges and is refused
     * past walkLimit.
     */
    Map<Integer,Map<String,State>>walk(Map<Integer,Map<String,State>>labels,boolean reverse)throws Exception{Map<Integer,Map<String,State>>out=new HashMap<>();List<Queue>queue=new ArrayList<>();for(Map.Entry<Integer,Map<String,State>>labelsAtStop:labels.entrySet())for(State state:labelsAtStop.getValue().values())offer(out,queue,labelsAtStop.getKey(),state,reverse);List<List<Edge>>edges=reverse?reversePaths:paths;for(int n=0;n<queue.size();n++){Queue node=queue.get(n);State state=node.state;if(node.labels.get(node.key)!=state)continue;for(Edge edge:edges.get(node.stop)){JSONObject destination=stops.get(edge.to);if(destination.optInt("type")==4&&destination.optString("parent").equals(stops.get(node.stop).optString("id"))&&(state.end!=node.stop||state.walk>0)||state.restricted)continue;String before=edge.rule==null?"":reverse?edge.rule.outgoing:edge.rule.incoming,after=edge.rule==null?"":reverse?edge.rule.incoming:edge.rule.outgoing;if(!before.isEmpty()&&(state.ride==null||!before.equals(state.ride.trip.id))||(!before.isEmpty()||!after.isEmpty())&&state.end!=node.stop)continue;int walk=state.walk+edge.seconds;if(walk>walkLimit)continue;State next=state.copy();next.time+=edge.seconds;next.walk=walk;next.estimated|=edge.estimated;next.physical&=edge.rule==null;next.allowed=after;next.restricted=!before.isEmpty()||!after.isEmpty();offer(out,queue,edge.to,next,reverse);}}return out;}
    /**
     * Follows prev links back from best, writing one leg per ride; forward searches meet rides
     * last-first and reverse the list. transferWalk is the walk before a ride, and
     * requiredTransfer equals max(walk, required) + buffer, recovered as ready minus label time
     * plus its walk. In an arrive-by search these values describe the walk after a ride, so they
     * are shifted one leg later; the last leg's estimate, which is the final walk's, still counts
     * toward estimatedWalking. The walk at the chain's start and best.walk become first and last
     * walk, swapped for arrive-by, and both widen departure and arrival. Returns null when no ride
     * was taken.
     */
    JSONObject serialize(State best,boolean reverse)throws Exception{List<JSONObject>legs=new ArrayList<>();State state=best;while(state.ride!=null){Ride ride=state.ride;Row from=reverse?ride.alight:ride.board,to=reverse?ride.board:ride.alight;Trip trip=ride.trip;legs.add(new JSONObject().put("tripId",trip.id).put("serviceDate",trip.date).put("line",trip.route.getString(1)).put("routeId",trip.route.getString(0)).put("routeType",trip.route.getInt(2)).put("headsign",trip.headsign).put("from",stops.get(from.stop)).put("to",stops.get(to.stop)).put("fromSequence",from.sequence).put("toSequence",to.sequence).put("departure",from.dep).put("arrival",to.arr).put("scheduledDeparture",from.scheduledDep).put("scheduledArrival",to.scheduledArr).put("departureLive",from.departureLive).put("arrivalLive",to.arrivalLive).put("operation",from.operation).put("transferWalk",state.prev.walk).put("transferEstimated",ride.estimated).put("requiredTransfer",state.prev.ride==null?0:ride.ready-state.prev.time+state.prev.walk));state=state.prev;}if(!reverse)Collections.reverse(legs);if(legs.isEmpty())return null;int initial=state.walk,trailing=best.walk;boolean finalEstimated=reverse&&legs.get(legs.size()-1).getBoolean("transferEstimated");if(reverse)for(int i=legs.size()-1;i>=1;i--)for(String key:List.of("transferWalk","requiredTransfer","transferEstimated"))legs.get(i).put(key,legs.get(i-1).get(key));int first=reverse?trailing:initial,last=reverse?initial:trailing;legs.get(0).put("requiredTransfer",0);StringJoiner id=new StringJoiner("/");boolean estimated=best.estimated||finalEstimated;int live=0;for(JSONObject leg:legs){id.add(leg.getString("serviceDate")+":"+leg.getString("tripId")+":"+leg.getJSONObject("from").getString("id")+":"+leg.getJSONObject("to").getString("id"));if(leg.getBoolean("departureLive"))live++;if(leg.getBoolean("arrivalLive"))live++;estimated|=leg.getBoolean("transferEstimated");}return new JSONObject().put("id",id.toString()).put("legs",new JSONArray(legs)).put("departure",legs.get(0).getLong("departure")-first).put("arrival",legs.get(legs.size()-1).getLong("arrival")+last).put("initialWalk",first).put("finalWalk",last).put("transfers",legs.size()-1).put("estimatedWalking",estimated).put("liveCoverage",live==legs.size()*2?"complete":live>0?"partial":"none").put("transferChoices",new JSONArray());}
    /**
     * Builds a new stop index for these trips on every call and hands off to the index-based
     * overload; plan builds its index once and calls that overload directly across repeated scans.
     * That overload runs at most eight rounds, each walking from the current labels, riding every
     * reachable trip inside the twelve-hour window, alighting into new labels and walking on to
     * the goals.
     */
    List<JSONObject>scan(List<Trip>trips,List<Integer>startIndices,List<Integer>endIndices,long anchor,boolean reverse,int buffer,boolean rail)throws Exception{return scan(new TripIndex(trips,stops.size()),startIndices,endIndices,anchor,reverse,buffer,rail);}
    // Arrive-by searches run backwards from the destination on negated times.
    List<JSONObject>scan(TripIndex index,List<Integer>startIndices,List<Integer>endIndices,long anchor,boolean reverse,int buffer,boolean rail)throws Exception{List<Trip>trips=index.trips;List<Integer>origins=reverse?endIndices:startIndices,goals=reverse?startIndices:endIndices;long shiftedAnchor=reverse?-anchor:anchor,deadline=shiftedAnchor+43200;Map<Integer,Map<String,State>>labels=new HashMap<>();for(int stop:origins)labels.put(stop,new HashMap<>(Map.of("origin",new State(shiftedAnchor,stop))));BitSet reachable=new BitSet(trips.size());for(int tripIndex=0;tripIndex<trips.size();tripIndex++){Trip trip=trips.get(tripIndex);if(rail&&!RAIL.contains(trip.route.getInt(2)))continue;long tripStart=reverse?-trip.rows.get(0).dep:trip.rows.get(trip.rows.size()-1).arr,tripEnd=reverse?-trip.rows.get(trip.rows.size()-1).arr:trip.rows.get(0).dep;if(tripStart>=shiftedAnchor&&tripEnd<=deadline)reachable.set(tripIndex);}Map<String,Long>bestBoarding=new HashMap<>();List<JSONObject>results=new ArrayList<>();for(int round=1;round<=8;round++){if(Thread.currentThread().isInterrupted())throw new InterruptedException();Map<Integer,Map<String,State>>reached=walk(labels,reverse);labels=new HashMap<>();BitSet active=index.reachable(reached.keySet());active.and(reachable);for(int tripIndex=active.nextSetBit(0);tripIndex>=0;tripIndex=active.nextSetBit(tripIndex+1)){Trip trip=trips.get(tripIndex);Row selected=null;State selectedState=null;long selectedReady=0;int selectedWalk=Integer.MAX_VALUE;for(int row=0;row<trip.rows.size();row++){Row stop=trip.rows.get(reverse?trip.rows.size()-1-row:row);long time=reverse?-stop.arr:stop.dep;long exit=reverse?-stop.dep:stop.arr;if(time<shiftedAnchor||exit>deadline)continue;if(selected!=null&&allowed(reverse?stop.pickup:stop.dropoff)){State boarding=new State(exit,stop.stop);boarding.ride=new Ride(trip,selected,stop,selectedReady,selectedState.estimated);boarding.prev=selectedState;String boardingKey=key(boarding,reverse);if(bestBoarding.getOrDefault(boardingKey,Long.MAX_VALUE)<=exit)continue;Map<String,State>labelsAtStop=labels.computeIfAbsent(stop.stop,id->new HashMap<>());State currentBoarding=labelsAtStop.get(boardingKey);if(currentBoarding==null||currentBoarding.time>exit||currentBoarding.time==exit&&walked(boarding)<walked(currentBoarding))labelsAtStop.put(boardingKey,boarding);}if(allowed(reverse?stop.dropoff:stop.pickup)){Map<String,State>options=reached.get(stop.stop);if(options!=null)for(State option:options.values()){if(option.ride!=null&&option.ride.trip==trip)continue;Long ready=ready(option,stop.stop,trip,reverse,buffer);if(ready!=null&&ready<=time){int walk=walked(option);if(selectedState==null||walk<selectedWalk||walk==selectedWalk&&option.time>selectedState.time){selectedReady=ready;selectedWalk=walk;selectedState=option;selected=stop;}}}}}}if(labels.isEmpty())break;for(Map<String,State>labelsAtStop:labels.values())for(Map.Entry<String,State>entry:labelsAtStop.entrySet())bestBoarding.put(entry.getKey(),entry.getValue().time);Map<Integer,Map<String,State>>terminal=walk(labels,reverse);for(int target:goals)for(State state:terminal.getOrDefault(target,Collections.emptyMap()).values())if(state.time<=deadline){JSONObject journey=serialize(state,reverse);if(journey!=null)results.add(journey);}}Map<String,JSONObject>byId=new LinkedHashMap<>();for(JSONObject journey:results){JSONObject current=byId.get(journey.getString("id"));if(current==null||!((reverse?journey.getLong("departure")<=current.getLong("departure"):journey.getLong("arrival")>=current.getLong("arrival"))&&(journey.getLong("departure")!=current.getLong("departure")||journey.getLong("arrival")!=current.getLong("arrival")||journey.getInt("initialWalk")+journey.getInt("finalWalk")>=current.getInt("initialWalk")+current.getInt("finalWalk"))))byId.put(journey.getString("id"),journey);}return new ArrayList<>(byId.values());}
    /**
     * Lists other change points between each pair of consecutive legs: a later dropoff on the left
     * trip at the same stop as an earlier pickup on the right trip, excluding the pair already
     * used. Each candidate goes through ready() from a zero-walk label, so same-stop rules or the
     * 120 s default plus buffer apply, and it is kept only if the right trip departs no earlier.
     * Example: arrival 1000, no rule, buffer 300 give ready 1420 and requiredTransfer 420. Leg
     * pairs whose trip is missing from byId are skipped.
     */
    JSONArray transferChoices(Map<String,Trip>byId,JSONObject journey,int buffer)throws Exception{JSONArray legs=journey.getJSONArray("legs");JSONArray out=new JSONArray();for(int i=0;i<legs.length()-1;i++){JSONObject left=legs.getJSONObject(i),right=legs.getJSONObject(i+1);Trip from=byId.get(left.getString("serviceDate")+"|"+left.getString("tripId")),to=byId.get(right.getString("serviceDate")+"|"+right.getString("tripId"));if(from==null||to==null)continue;for(Row dropoff:from.rows){if(dropoff.sequence<=left.getInt("fromSequence")||!allowed(dropoff.dropoff))continue;for(Row boarding:to.rows){if(boarding.sequence>=right.getInt("toSequence")||dropoff.stop!=boarding.stop||!allowed(boarding.pickup)||dropoff.sequence==left.getInt("toSequence")&&boarding.sequence==right.getInt("fromSequence"))continue;State state=new State(dropoff.arr,dropoff.stop);state.ride=new Ride(from,null,null,0,false);Long ready=ready(state,boarding.stop,to,false,buffer);if(ready==null||ready>boarding.dep)continue;out.put(new JSONObject().put("pair",i).put("label",stops.get(dropoff.stop).getString("name")).put("left",new JSONObject(left.toString()).put("to",stops.get(dropoff.stop)).put("toSequence",dropoff.sequence).put("arrival",dropoff.arr).put("scheduledArrival",dropoff.scheduledArr).put("arrivalLive",dropoff.arrivalLive)).put("right",new JSONObject(right.toString()).put("from",stops.get(boarding.stop)).put("fromSequence",boarding.sequence).put("departure",boarding.dep).put("scheduledDeparture",boarding.scheduledDep).put("departureLive",boarding.departureLive).put("operation",boarding.operation).put("requiredTransfer",ready-dropoff.arr).put("transferWalk",0).put("transferEstimated",false)));}}}return out;}
    /**
     * A missing field makes JSONObject.get throw.
     */
    static void copyFields(JSONObject target,JSONObject source,String... fields)throws Exception{for(String field:fields)target.put(field,source.get(field));}
    /**
     * Returns false unless preferred has the journey's leg count and the same routeId at each
     * position. Transfer choices whose change stops equal the preferred to and the next preferred
     * from are copied into the legs, a later match for the same pair overwriting an earlier one.
     * If any leg then has fromSequence not below toSequence or departs after it arrives, the copy
     * taken beforehand is restored and false returned. Otherwise id and liveCoverage are
     * recomputed, estimatedWalking keeps the journey's own flag and adds the legs' transfer
     * estimates, and the result tells whether every leg's stops now equal the preferred ones.
     */
    static boolean applyPreferred(JSONObject journey,JSONArray preferred)throws Exception{JSONArray positions=journey.getJSONArray("legs");if(preferred==null||preferred.length()!=positions.length())return false;for(int i=0;i<positions.length();i++)if(!positions.getJSONObject(i).getString("routeId").equals(preferred.getJSONObject(i).optString("routeId")))return false;JSONArray original=new JSONArray(positions.toString());JSONArray choices=journey.getJSONArray("transferChoices");for(int i=0;i<choices.length();i++){JSONObject choice=choices.getJSONObject(i);int pair=choice.getInt("pair");JSONObject left=choice.getJSONObject("left"),right=choice.getJSONObject("right");if(left.getJSONObject("to").getString("id").equals(preferred.getJSONObject(pair).optString("to"))&&right.getJSONObject("from").getString("id").equals(preferred.getJSONObject(pair+1).optString("from"))){copyFields(positions.getJSONObject(pair),left,"to","toSequence","arrival","scheduledArrival","arrivalLive");copyFields(positions.getJSONObject(pair+1),right,"from","fromSequence","departure","scheduledDeparture","departureLive","operation","requiredTransfer","transferWalk","transferEstimated");}}StringJoiner id=new StringJoiner("/");boolean matches=true;for(int i=0;i<positions.length();i++){JSONObject position=positions.getJSONObject(i),target=preferred.getJSONObject(i);if(position.getInt("fromSequence")>=position.getInt("toSequence")||position.getLong("departure")>position.getLong("arrival")){journey.put("legs",original);return false;}matches&=position.getJSONObject("from").getString("id").equals(target.optString("from"))&&position.getJSONObject("to").getString("id").equals(target.optString("to"));id.add(position.getString("serviceDate")+":"+position.getString("tripId")+":"+position.getJSONObject("from").getString("id")+":"+position.getJSONObject("to").getString("id"));}boolean estimated=journey.optBoolean("estimatedWalking");int live=0;for(int i=0;i<positions.length();i++){JSONObject position=positions.getJSONObject(i);if(position.optBoolean("arrivalLive"))live++;if(position.optBoolean("departureLive"))live++;estimated|=position.optBoolean("transferEstimated");}journey.put("id",id.toString()).put("liveCoverage",live==positions.length()*2?"complete":live>0?"partial":"none").put("estimatedWalking",estimated);return matches;}
    /**
     * walking sums initial, final and every transfer walk after the first leg. vehicleKey lists
     * the trips in order, so variants on the same vehicles share it. betterVariant prefers the
     * later departure in arrive mode or the earlier arrival otherwise, then less walking, then the
     * shorter journey at the other end. dominates is Pareto dominance on arrival, departure and
     * transfers, strict in at least one. pruneDominated tests against a snapshot, so a journey
     * removed in that pass can still remove others.
     */
    static int walking(JSONObject journey){int total=journey.optInt("initialWalk")+journey.optInt("finalWalk");JSONArray legs=journey.optJSONArray("legs");if(legs!=null)for(int i=1;i<legs.length();i++)total+=legs.optJSONObject(i).optInt("transferWalk");return total;}static String vehicleKey(JSONObject journey)throws JSONException{StringJoiner key=new StringJoiner("|");JSONArray legs=journey.getJSONArray("legs");for(int i=0;i<legs.length();i++){JSONObject leg=legs.getJSONObject(i);key.add(leg.getString("serviceDate")+":"+leg.getString("tripId"));}return key.toString();}static boolean betterVariant(JSONObject candidate,JSONObject current,boolean arrival){long candidateTime=candidate.optLong(arrival?"departure":"arrival"),currentTime=current.optLong(arrival?"departure":"arrival");if(candidateTime!=currentTime)return arrival?candidateTime>currentTime:candidateTime<currentTime;if(walking(candidate)!=walking(current))return walking(candidate)<walking(current);return arrival?candidate.optLong("arrival")<current.optLong("arrival"):candidate.optLong("departure")>current.optLong("departure");}static boolean dominates(JSONObject left,JSONObject right){return left.optLong("arrival")<=right.optLong("arrival")&&left.optLong("departure")>=right.optLong("departure")&&left.optInt("transfers")<=right.optInt("transfers")&&(left.optLong("arrival")<right.optLong("arrival")||left.optLong("departure")>right.optLong("departure")||left.optInt("transfers")<right.optInt("transfers"));}static void pruneDominated(Map<String,JSONObject>journeys){List<JSONObject>values=new ArrayList<>(journeys.values());journeys.entrySet().removeIf(entry->{JSONObject journey=entry.getValue();for(JSONObject other:values)if(journey!=other&&dominates(other,journey))return true;return false;});}
    /**
     * Checks the query (walk 1–30 min, buffer up to 60, walk to work up to 120, a listed date, a
     * locally existing time), then projects and indexes trips once and rescans from moving
     * anchors. Each scan's Pareto frontier updates the best variant per vehicle set; the next
     * anchor is one second after the earliest frontier departure, or before the latest arrival in
     * arrive-by mode. Scanning stops without progress, beyond 12 h, or past the fifth-best time.
     * Example: arrivals 8:00, 8:10 and 8:20 leave the first two as recommendation candidates, 8:20
     * being 1200 s past the earliest.
     */
    public JSONObject plan(JSONObject query,JSONObject live,long requestNow)throws Exception{walkLimit=query.optInt("walkLimit",10)*60;if(walkLimit<60||walkLimit>1800)throw new Exception("Chůzi nastav mezi 1 a 30 minutami.");String day=query.getString("date");if(!active.containsKey(day))throw new Exception("Jízdní řád pro tento den zatím není dostupný.");LocalDateTime localAnchor=LocalDateTime.parse(day+"T"+query.getString("time"));if(ZONE.getRules().getValidOffsets(localAnchor).isEmpty())throw new Exception("Tento čas neexistuje kvůli změně času.");long anchor=localAnchor.atZone(ZONE).toEpochSecond();boolean reverse=query.optString("direction").equals("arrive");int buffer=query.optInt("transferBuffer",5)*60,walkToWork=query.optInt("walkToWork")*60;if(buffer<0||buffer>3600||walkToWork<0||walkToWork>7200)throw new Exception("Neplatná rezerva.");if(reverse)anchor-=walkToWork;if(!reverse&&query.has("after")){anchor=query.getLong("after");if(!Instant.ofEpochSecond(anchor).atZone(ZONE).toLocalDate().toString().equals(day))throw new Exception("Datum pokračování neodpovídá hledání.");}if(reverse&&query.has("before")){long before=query.getLong("before");if(!Instant.ofEpochSecond(before).atZone(ZONE).toLocalDate().toString().equals(day))throw new Exception("Datum pokračování neodpovídá hledání.");anchor=before-walkToWork;}List<Trip>projected=project(day,live,requestNow);TripIndex projectedIndex=new TripIndex(projected,stops.size());Map<String,JSONObject>best=new LinkedHashMap<>();long scanAnchor=anchor;while(Math.abs(scanAnchor-anchor)<=43200){List<JSONObject>found=scan(projectedIndex,indices(query.getString("from")),indices(query.getString("to")),scanAnchor,reverse,buffer,query.optString("mode").equals("rail"));if(found.isEmpty())break;List<JSONObject>frontier=new ArrayList<>();for(JSONObject journey:found){boolean dominated=false;for(JSONObject other:found)if(journey!=other&&other.getLong("arrival")<=journey.getLong("arrival")&&other.getLong("departure")>=journey.getLong("departure")&&other.getInt("transfers")<=journey.getInt("transfers")&&(other.getLong("arrival")<journey.getLong("arrival")||other.getLong("departure")>journey.getLong("departure")||other.getInt("transfers")<journey.getInt("transfers"))){dominated=true;break;}if(!dominated)frontier.add(journey);}if(frontier.isEmpty())break;long pivot=reverse?Long.MIN_VALUE:Long.MAX_VALUE;for(JSONObject journey:frontier){String key=vehicleKey(journey);JSONObject current=best.get(key);if(current==null||betterVariant(journey,current,reverse))best.put(key,journey);pivot=reverse?Math.max(pivot,journey.getLong("arrival")):Math.min(pivot,journey.getLong("departure"));}pruneDominated(best);long next=pivot+(reverse?-1:1);if((reverse?next>=scanAnchor:next<=scanAnchor)||Math.abs(next-anchor)>43200)break;if(best.size()>=5){List<Long>times=new ArrayList<>();for(JSONObject journey:best.values())times.add(journey.getLong(reverse?"arrival":"departure"));times.sort(reverse?Comparator.reverseOrder():Comparator.naturalOrder());long boundary=times.get(4);if(reverse?next<boundary:next>boundary)break;}scanAnchor=next;}List<JSONObject>journeys=new ArrayList<>(best.values());journeys.sort((first,second)->reverse?Long.compare(second.optLong("arrival"),first.optLong("arrival")):Long.compare(first.optLong("departure"),second.optLong("departure")));Set<String>vehicles=new HashSet<>();List<JSONObject>unique=new ArrayList<>();Long lastBoundary=null;for(JSONObject journey:journeys){long boundary=journey.getLong(reverse?"arrival":"departure");if(lastBoundary!=null&&(reverse?boundary<lastBoundary:boundary>lastBoundary))break;StringJoiner vehicle=new StringJoiner("|");JSONArray legs=journey.getJSONArray("legs");for(int i=0;i<legs.length();i++){JSONObject leg=legs.getJSONObject(i);vehicle.add(leg.getString("serviceDate")+":"+leg.getString("tripId"));}if(vehicles.add(vehicle.toString())){unique.add(journey);if(unique.size()==5)lastBoundary=boundary;}}Map<String,Trip>tripsByKey=new HashMap<>();for(Trip trip:projected)tripsByKey.put(trip.key(),trip);for(JSONObject journey:unique)journey.put("transferChoices",transferChoices(tripsByKey,journey,buffer));JSONArray preferred=query.optJSONArray("preferred");boolean preferredMatched=false;if(!unique.isEmpty()){long extreme=reverse?Long.MIN_VALUE:Long.MAX_VALUE;for(JSONObject journey:unique)extreme=reverse?Math.max(extreme,journey.optLong("departure")):Math.min(extreme,journey.optLong("arrival"));for(JSONObject journey:unique){journey.put("recommended",Math.abs((reverse?journey.optLong("departure"):journey.optLong("arrival"))-extreme)<=900).put("arrivalDeadline",reverse?anchor:JSONObject.NULL).put("workArrival",journey.getLong("arrival")+walkToWork);boolean selected=applyPreferred(journey,preferred);journey.put("preferred",selected);preferredMatched|=selected;}int minTransfers=Integer.MAX_VALUE,minWalking=Integer.MAX_VALUE;for(JSONObject journey:unique)if(journey.optBoolean("recommended"))minWalking=Math.min(minWalking,walking(journey));for(JSONObject journey:unique)if(journey.optBoolean("recommended")&&walking(journey)<=minWalking+300)minTransfers=Math.min(minTransfers,journey.optInt("transfers"));for(JSONObject journey:unique)journey.put("recommended",journey.optBoolean("recommended")&&walking(journey)<=minWalking+300&&journey.optInt("transfers")==minTransfers);unique.sort((first,second)->JourneyDisplayOrder.compare(first,second,reverse));}return new JSONObject().put("journeys",new JSONArray(unique)).put("preferredMatched",preferred==null||preferred.length()==0?JSONObject.NULL:preferredMatched);}
    /**
     * Re-checks a saved journey, projecting only its trips on the saved date. Legs before
     * position.stage are still updated but add nothing to risk, live count or maximum delay. A leg
     * whose boarding or alighting row is gone or no longer allowed is marked cancelled. Each later
     * transfer is re-derived by walking from the previous alighting stop and taking the smallest
     * ready() time at the next boarding stop. Risk and notice are single strings, so the last
     * failing check wins. State is complete when every remaining leg has both live times, else
     * partial, unknown, missing or stale depending on the feed.
     */
    public JSONObject assess(JSONObject saved,JSONObject live,long requestNow)throws Exception{walkLimit=saved.getJSONObject("query").optInt("walkLimit",10)*60;JSONObject journey=saved.getJSONObject("journey");JSONArray original=journey.getJSONArray("legs"),updated=new JSONArray();Set<String>neededTrips=new HashSet<>();for(int i=0;i<original.length();i++)neededTrips.add(original.getJSONObject(i).getString("tripId"));Map<String,Trip>byId=new HashMap<>();for(Trip trip:project(saved.getString("date"),live,requestNow,neededTrips))byId.put(trip.key(),trip);JSONObject cursor=saved.optJSONObject("position");int stage=cursor==null?0:cursor.optInt("stage");int buffer=saved.getJSONObject("query").optInt("transferBuffer",5)*60;String risk="",notice="";int delay=0,liveTimes=0;for(int index=0;index<original.length();index++){JSONObject source=original.getJSONObject(index),leg=new JSONObject(source.toString());Trip trip=byId.get(source.getString("serviceDate")+"|"+source.getString("tripId"));Row board=null,alight=null;if(trip!=null)for(Row row:trip.rows){if(row.sequence==source.getInt("fromSequence"))board=row;if(row.sequence==source.getInt("toSequence"))alight=row;}if(board==null||alight==null||!allowed(board.pickup)||!allowed(alight.dropoff)){leg.put("cancelled",true).put("departureLive",false).put("arrivalLive",false);if(index>=stage)risk="Spoj nebo zastávka už nejsou dostupné";updated.put(leg);continue;}JSONObject boarding=stops.get(board.stop),alighting=stops.get(alight.stop);boolean changed=!boarding.getString("id").equals(source.getJSONObject("from").getString("id"))||!alighting.getString("id").equals(source.getJSONObject("to").getString("id"));if(changed&&index>=stage){if(index==stage&&!boarding.getString("id").equals(source.getJSONObject("from").getString("id")))risk="Změna místa nástupu · ověř polohu";notice="Změna nástupiště";if(index==original.length()-1&&!alighting.getString("id").equals(source.getJSONObject("to").getString("id")))risk="Změna výstupní zastávky · ověř cestu do cíle";}leg.put("from",boarding).put("to",alighting).put("departure",board.dep).put("arrival",alight.arr).put("departureLive",board.departureLive).put("arrivalLive",alight.arrivalLive).put("platformChanged",changed);if(index>=stage){if(board.departureLive)liveTimes++;if(alight.arrivalLive)liveTimes++;delay=Math.max(delay,(int)Math.max(board.dep-board.scheduledDep,alight.arr-alight.scheduledArr));}if(index==stage&&(cursor==null||!cursor.optBoolean("onboard"))){if(board.dep<requestNow-30)risk="Odjezd už proběhl · potvrď, kde jsi";}updated.put(leg);}for(int index=Math.max(1,stage+1);index<updated.length();index++){JSONObject before=updated.getJSONObject(index-1),leg=updated.getJSONObject(index);if(before.optBoolean("cancelled")||leg.optBoolean("cancelled"))continue;Trip beforeTrip=byId.get(before.getString("serviceDate")+"|"+before.getString("tripId")),afterTrip=byId.get(leg.getString("serviceDate")+"|"+leg.getString("tripId"));int alightingStop=stopIndex.get(before.getJSONObject("to").getString("id")),boardingStop=stopIndex.get(leg.getJSONObject("from").getString("id"));State alighted=new State(before.getLong("arrival"),alightingStop);alighted.ride=new Ride(beforeTrip,null,null,0,false);Long ready=null;State selected=null;for(State state:walk(Map.of(alightingStop,Map.of("start",alighted)),false).getOrDefault(boardingStop,Collections.emptyMap()).values()){Long value=ready(state,boardingStop,afterTrip,false,buffer);if(value!=null&&(ready==null||value<ready)){ready=value;selected=state;}}if(ready==null){leg.put("cancelled",true);risk="Mezi nástupišti není ověřený přestup";continue;}leg.put("requiredTransfer",ready-before.getLong("arrival")).put("transferWalk",selected.walk).put("transferEstimated",selected.estimated);if(leg.getLong("departure")<ready)risk=index+". přestup je ohrožený";}if(!journey.isNull("arrivalDeadline")&&journey.optLong("arrivalDeadline")>0&&updated.getJSONObject(updated.length()-1).getLong("arrival")+journey.optLong("finalWalk")>journey.getLong("arrivalDeadline"))risk="Příjezd je po nastaveném limitu";JSONObject feed=live==null?null:live.optJSONObject("feed");JSONObject header=feed==null?null:feed.optJSONObject("header");long timestamp=header==null?0:header.optLong("timestamp");boolean fresh=PinnedRealtime.fresh(timestamp,requestNow);return new JSONObject().put("checkedAt",requestNow).put("timestamp",timestamp).put("state",liveTimes==(updated.length()-stage)*2?"complete":liveTimes>0?"partial":fresh?"unknown":feed==null?"missing":"stale").put("legs",updated).put("risk",risk).put("notice",notice).put("maxDelay",delay);}
}
