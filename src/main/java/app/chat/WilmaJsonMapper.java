/*
 * Converts JSON objects and arrays from the server into the app's model objects. Each record type
 * has a single-record parser and usually a list parser that calls it once per array element, in
 * order. Most parsers read a key only when has() reports it present and otherwise use a fixed
 * default (0, -1, null, false, an empty list or the current time). Composite parsers such as
 * parseUser, parseCourse, parseSyncPayload and parseGuardianAccess call the smaller parsers for
 * nested arrays, and a few record types are handed whole to Gson instead. Dates use a new
 * SimpleDateFormat per call in the default locale and time zone, and a ParseException from any
 * nested date propagates to the outermost caller unless a method catches it itself.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.homework3.HomeworkLists;
import app.model2.Course;
import app.model2.Exam;
import app.model2.Guardian;
import app.model2.Homework;
import app.model2.IndexEntry;
import app.model2.Message3;
import app.model2.Message2;
import app.model2.CacheSettings;
import app.model2.ClassRecipient;
import app.model2.PersonnelRecipient;
import app.model2.ChildAccount;
import app.model2.DiaryEntry;
import app.model2.FileInfo;
import app.model2.FormRole;
import app.model2.GroupSet;
import app.model2.GuardianDetails;
import app.model2.LessonEvent;
import app.model2.LoginResponse;
import app.model2.MetaDataEntry;
import app.model2.Post;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.Role;
import app.model2.Room;
import app.model2.Lesson;
import app.model2.RoomSchedule2;
import app.model2.Schedule;
import app.model2.SchoolClass;
import app.model2.SchoolSchedule;
import app.model2.ServerInfo;
import app.model2.TeacherRecipient;
import app.model2.DateRange;
import app.schedule2.DashboardData;
import app.schedule2.EventList;
import app.student.Student;
import app.teacher.CourseItem;
import app.teacher.TeacherDetail;
import app.teacher.TeacherResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import html.ContentDecoder;
import json.JsonArray;
import json.JsonObjectWrapper;
import lombok.SneakyThrows;
import observations.Observation;
import oidc.OidcProvider;

public class WilmaJsonMapper {
  private final String logTag = this.getClass().getSimpleName();

  /**
   * Parses text in day.month.year order with the default locale and time zone. A new formatter is
   * made per call, so no SimpleDateFormat instance is shared between calls. Text that does not
   * match throws ParseException, which parseDates and parseReservation pass on.
   */
  private Date parseDate(String value) throws ParseException {
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
    return formatter.parse(value);
  }

  /**
   * Keeps the array's order, one Date per element. The first unparseable element aborts the whole
   * call with ParseException, so the caller gets either every date or none.
   */
  private List<Date> parseDates(JsonArray obj) throws ParseException {
    List<Date> dates = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      dates.add(parseDate(obj.getString(i)));
    }
    return dates;
  }

  /**
   * Each element goes through parseNews, which catches its own date errors, so this list parser
   * declares no ParseException.
   */
  public List<Post> parseNewsList(JsonArray obj){
    List<Post> posts = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      posts.add(parseNews(obj.getJsonObject(i)));
    }
    return posts;
  }

  /**
   * Uses parseTeacher, the variant that accepts several alternative id, code and name keys.
   * parseTeacherProfiles is different: it splits a combined caption into name and code.
   */
  public List<TeacherRecipient> parseTeacherList(JsonArray obj){
    List<TeacherRecipient> teachers = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      teachers.add(parseTeacher(obj.getJsonObject(i)));
    }
    return teachers;
  }

  /**
   * Returns null rather than throwing when the key is absent, so callers must handle a null
   * channel.
   */
  public String parsePrimaryChannel(JsonObjectWrapper obj){
    return obj.has("PrimaryChannel") ? obj.getString("PrimaryChannel") : null;
  }

  @SneakyThrows
  public List<DateRange> parseTerms(JsonArray obj){
    List<DateRange> terms = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      try{
        terms.add(parseTerm(obj.getJsonObject(i)));
      }catch(Exception e){
        // parseTerm throws ParseException without declaring it
        if(!(e instanceof ParseException)){
          throw e;
        }
        ParseException cause = (ParseException) e;
        // Appends the failing term's JSON to the message after "_object:" and keeps the original
        // error offset, so a log shows both the position and the whole offending record.
        ParseException eex = new ParseException(cause.getMessage() + "_object:" + obj.getJsonObject(i).toString(), cause.getErrorOffset());
        // Copies the original stack trace so the report points at the parse inside parseTerm
        // rather than at this rethrow.
        eex.setStackTrace(cause.getStackTrace());
        throw eex;
      }
    }
    return terms;
  }

  /**
   * Produces one entry per array element. Objects lacking PrimaryChannel contribute null, so the
   * list can hold null items and its length always equals the array's.
   */
  public List<String> parsePrimaryChannels(JsonArray obj){
    List<String> primaryChannels = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      primaryChannels.add(parsePrimaryChannel(obj.getJsonObject(i)));
    }
    return primaryChannels;
  }

  /**
   * Produces the app.homework3 Student type, not the app.student Student that parseShortCourses
   * returns.
   */
  public List<app.homework3.Student> parseStudents(JsonArray obj){
    List<app.homework3.Student> students = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      students.add(parseStudent(obj.getJsonObject(i)));
    }
    return students;
  }

  /**
   * Absent keys become empty strings rather than null before the four values reach the
   * OidcProvider constructor.
   */
  public OidcProvider parseOidcProvider(JsonObjectWrapper obj){
    String provider = obj.optString("name", "");
    String clientId = obj.optString("client_id", "");
    String configuration = obj.optString("configuration", "");
    String scope = obj.optString("scope", "");

    return new OidcProvider(provider, clientId, configuration, scope);
  }

  public List<OidcProvider> parseOidcProviders(JsonArray obj){
    List<OidcProvider> oidcProviders = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      oidcProviders.add(parseOidcProvider(obj.getJsonObject(i)));
    }
    return oidcProviders;
  }

  /**
   * Builds a LessonEvent from a flat record. TimeStamp must match "yyyy-MM-dd HH:mm", and a
   * date-only stamp throws ParseException here, unlike parseReply, which retries with a date-only
   * pattern.
   */
  public LessonEvent parseObservation(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    // root level values
    int id = obj.has("Id") ? obj.getInt("Id") : 0;

    Date TimeStamp = obj.has("TimeStamp") ?
      sdf.parse(obj.getString("TimeStamp")) : null;

    int Duration = obj.has("Duration") ? obj.getInt("Duration") : 0;

    // A teacher is built only when id, name and code are all present; if any one is missing it
    // stays null. It carries no encryption data: the flag is false and both key lists are empty.
    TeacherRecipient teacher = (obj.has("TeacherId") && obj.has("TeacherName") && obj.has("TeacherCode")) ?
      new TeacherRecipient(obj.getInt("TeacherId"), obj.getString("TeacherName"), obj.getString("TeacherCode"), false,
        new ArrayList<>(), new ArrayList<>()) : null;

    // Personnel keys take precedence. When all three Personnel fields exist they replace the
    // teacher built above; otherwise the teacher (or null) is kept. Only this one recipient
    // reaches the LessonEvent.
    teacher = (obj.has("PersonnelId") && obj.has("PersonnelName") && obj.has("PersonnelCode")) ?
      new TeacherRecipient(obj.getInt("PersonnelId"), obj.getString("PersonnelName"), obj.getString("PersonnelCode"), false,
        new ArrayList<>(), new ArrayList<>()) : teacher;

    // A Course is built only when both CourseId and Course exist. It is passed to the constructor
    // and then set again after construction.
    Course Course = (obj.has("CourseId") && obj.has("Course")) ?
      new Course(obj.getString("Course"), obj.getInt("CourseId")) : null;


    int TypeId = obj.has("TypeId") ? obj.getInt("TypeId") : 0;

    String TypeCode = obj.has("TypeCode") ? obj.getString("TypeCode") : null;

    String TypeShort = obj.has("TypeShort") ? obj.getString("TypeShort") : null;

    String TypeName = obj.has("TypeName") ? obj.getString("TypeName") : null;

    String ForegroundColor = obj.has("ForegroundColor") ? obj.getString("ForegroundColor") : null;

    String BackgroundColor = obj.has("BackgroundColor") ? obj.getString("BackgroundColor") : null;

    boolean RequiresClearance = obj.has("RequiresClearance") ? obj.getBoolean("RequiresClearance") : false;

    String ObservationInfo = obj.has("ObservationInfo") ? obj.getString("ObservationInfo") : null;

    // DiscId and DiscName fall back to the generic type values. For example, a record with TypeId
    // 5 and no DiscId passes 5 as DiscId, and TypeName stands in for a missing DiscName.
    int DiscId = obj.has("DiscId") ? obj.getInt("DiscId") : TypeId;

    String DiscName = obj.has("DiscName") ? obj.getString("DiscName") : TypeName;

    LessonEvent observation = new LessonEvent(id, TimeStamp, Duration, teacher, Course,
      DiscId, TypeCode, TypeShort, DiscName, ForegroundColor, BackgroundColor, RequiresClearance, ObservationInfo);

    observation.setCourse(Course);

    return observation;
  }

  /**
   * Stops at the first element whose TimeStamp fails to parse and propagates that ParseException,
   * so no partial list is returned.
   */
  public List<LessonEvent> parseObservations(JsonArray obj) throws ParseException {
    List<LessonEvent> observations = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      observations.add(parseObservation(obj.getJsonObject(i)));
    }
    return observations;
  }

  /**
   * AllowPersonnel is true whenever the key exists, even if its JSON value is false. encryption,
   * by contrast, reads the boolean value through optBoolean.
   */
  public PersonnelRecipient parseGroup(JsonObjectWrapper obj){
    boolean AllowPersonnel = obj.has("AllowPersonnel");
    boolean encryption = obj.optBoolean("encryption");
    List<String> pgpKeys = new ArrayList<>();
    List<String> pgpNames = new ArrayList<>();
    // Key and name arrays are read only for encrypted recipients; for others both lists stay empty
    // even if the JSON carries them. The two lists are filled independently, and nothing checks
    // that their lengths match.
    if(encryption){
      if(obj.has("pgpKeys")){
        JsonArray keys = obj.getJsonArray("pgpKeys");
        for(int i = 0; i < keys.length(); i++){
          pgpKeys.add(keys.getString(i));
        }
      }
      if(obj.has("pgpNames")){
        JsonArray names = obj.getJsonArray("pgpNames");
        for(int i = 0; i < names.length(); i++){
          pgpNames.add(names.getString(i));
        }
      }
    }
    // Id and SchoolIDs are read as strings here, whereas parseTeacher reads its ids as ints.
    String Id = obj.has("Id") ? obj.getString("Id") : null;
    String Caption = obj.has("Caption") ? obj.getString("Caption") : null;
    String SchoolIDs = obj.has("SchoolIDs") ? obj.getString("SchoolIDs") : null;

    return new PersonnelRecipient(Id, Caption, SchoolIDs, AllowPersonnel, encryption, pgpKeys, pgpNames);
  }

  public List<PersonnelRecipient> parseGroups(JsonArray obj){
    List<PersonnelRecipient> groups = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      groups.add(parseGroup(obj.getJsonObject(i)));
    }
    return groups;
  }

  /**
   * Follows the same field rules as parseObservation but builds an Observation and also reads
   * allowSaveExcuse. The teacher and personnel are held in separate variables before one of them
   * is chosen.
   */
  public Observation parseEvent(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    // root level values
    int id = obj.has("Id") ? obj.getInt("Id") : 0;

    Date TimeStamp = obj.has("TimeStamp") ?
      sdf.parse(obj.getString("TimeStamp")) : null;

    int Duration = obj.has("Duration") ? obj.getInt("Duration") : 0;

    TeacherRecipient teacher = (obj.has("TeacherId") && obj.has("TeacherName") && obj.has("TeacherCode")) ?
      new TeacherRecipient(obj.getInt("TeacherId"), obj.getString("TeacherName"), obj.getString("TeacherCode"), false,
        new ArrayList<>(), new ArrayList<>()) : null;

    // Personnel fields win when all three are present; otherwise the teacher built above is passed
    // on. Only this merged value reaches the Observation constructor.
    TeacherRecipient personnel = (obj.has("PersonnelId") && obj.has("PersonnelName") && obj.has("PersonnelCode")) ?
      new TeacherRecipient(obj.getInt("PersonnelId"), obj.getString("PersonnelName"), obj.getString("PersonnelCode"), false,
        new ArrayList<>(), new ArrayList<>()) : teacher;

    Course Course = (obj.has("CourseId") && obj.has("Course")) ?
      new Course(obj.getString("Course"), obj.getInt("CourseId")) : null;


    int TypeId = obj.has("TypeId") ? obj.getInt("TypeId") : 0;

    // Defaults to false when the key is absent.
    boolean allowSaveExcuse = obj.has("allowSaveExcuse") ? obj.getBoolean("allowSaveExcuse") : false;

    String TypeCode = obj.has("TypeCode") ? obj.getString("TypeCode") : null;

    String TypeShort = obj.has("TypeShort") ? obj.getString("TypeShort") : null;

    String TypeName = obj.has("TypeName") ? obj.getString("TypeName") : null;

    String ForegroundColor = obj.has("ForegroundColor") ? obj.getString("ForegroundColor") : null;

    String BackgroundColor = obj.has("BackgroundColor") ? obj.getString("BackgroundColor") : null;

    boolean RequiresClearance = obj.has("RequiresClearance") ? obj.getBoolean("RequiresClearance") : false;

    String ObservationInfo = obj.has("ObservationInfo") ? obj.getString("ObservationInfo") : null;

    int DiscId = obj.has("DiscId") ? obj.getInt("DiscId") : TypeId;

    String DiscName = obj.has("DiscName") ? obj.getString("DiscName") : TypeName;

    Observation observation = new Observation(id, allowSaveExcuse, TimeStamp, Duration, personnel, Course,
      DiscId, TypeCode, TypeShort, DiscName, ForegroundColor, BackgroundColor, RequiresClearance, ObservationInfo);

    observation.setCourse(Course);

    return observation;
  }

  /**
   * Copies the array's strings in order; parseMessage uses it for the recipient names.
   */
  public List<String> parseStrings(JsonArray obj){
    List<String> wids = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      wids.add(obj.getString(i));
    }
    return wids;
  }

  /**
   * Builds the guardian-side permission flags and recipient lists. The three Show flags and
   * encryption are set by key presence only, so a JSON value of false still yields true.
   */
  public GuardianDetails parseGuardianAccess(JsonObjectWrapper obj){
    boolean ShowMyGuardian = obj.has("ShowMyGuardian");
    boolean ShowAnotherGuardian = obj.has("ShowAnotherGuardian");
    boolean ShowMyStudent = obj.has("ShowMyStudent");
    List<Guardian> accounts = new ArrayList<>();
    List<TeacherRecipient> teachers = new ArrayList<>();
    List<IndexEntry> groups = new ArrayList<>();
    boolean encryption = obj.has("studentEncryption");
    List<String> pgpKeys = new ArrayList<>();
    List<String> pgpNames = new ArrayList<>();
    // Key and name lists are read only when studentEncryption is present. Each list stays empty if
    // its own array key is missing.
    if(encryption){
      if(obj.has("studentPGPKeys")){
        JsonArray keys = obj.getJsonArray("studentPGPKeys");
        for(int i = 0; i < keys.length(); i++){
          pgpKeys.add(keys.getString(i));
        }
      }
      if(obj.has("studentPGPNames")){
        JsonArray names = obj.getJsonArray("studentPGPNames");
        for(int i = 0; i < names.length(); i++){
          pgpNames.add(names.getString(i));
        }
      }
    }

    String MyStudentID = obj.has("MyGuardianID") ? obj.getString("MyGuardianID") : null;
    String MyStudentTitle = obj.has("MyGuardianTitle") ? obj.getString("MyGuardianTitle") : null;
    String MyGuardianID = obj.has("MyStudentID") ? obj.getString("MyStudentID") : null;
    String MyGuardianTitle = obj.has("MyStudentTitle") ? obj.getString("MyStudentTitle") : null;
    // Nested arrays go through parseAccounts, parseTeacherProfiles and parseTeacherGroups in turn.
    // Each list keeps its empty default when its key is missing.
    accounts = obj.has("GuardianRecords") ? parseAccounts(obj.getJsonArray("GuardianRecords")) : accounts;
    String teacherId = obj.has("MyTeacherID") ? obj.getString("MyTeacherID") : null;
    String teacherName = obj.has("MyTeacherTitle") ? obj.getString("MyTeacherTitle") : null;
    String teacherCodes = obj.has("MyTeacherCaption") ? obj.getString("MyTeacherCaption") : null;
    teachers = obj.has("myTeachers") ? parseTeacherProfiles(obj.getJsonArray("myTeachers")) : teachers;
    groups = obj.has("IndexRecords") ? parseTeacherGroups(obj.getJsonArray("IndexRecords")) : groups;
    GroupSet groupPermissions = null;
    // The groups object is read only when groupsEnabled is true. Gson maps it onto GroupSet by
    // field name; otherwise groupPermissions stays null and is passed on as null.
    if (obj.optBoolean("groupsEnabled")){
      groupPermissions = new Gson().fromJson(obj.getJsonObject("groups").toString(), GroupSet.class);
    }
    return new GuardianDetails(ShowMyGuardian, ShowAnotherGuardian, ShowMyStudent, MyGuardianTitle, MyGuardianID, MyStudentID,
      MyStudentTitle, accounts, teacherId, teacherName, teacherCodes, groups, teachers, encryption, pgpKeys, pgpNames, groupPermissions);
  }

  /**
   * Builds one index entry whose lists come from three different paths: teacher records through
   * the caption-splitting parseTeacherProfiles, personnel records through parseGroup, and class
   * records mapped directly by Gson. showTeachers is true whenever the key exists, whatever its
   * value.
   */
  public IndexEntry parseTeacherGroup(JsonObjectWrapper obj){
    boolean showTeachers = obj.has("ShowTeachers");
    List<TeacherRecipient> teachers = new ArrayList<>();
    List<PersonnelRecipient> personnel = new ArrayList<>();
    List<ClassRecipient> classes = new ArrayList<>();
    String id = obj.has("Id") ? obj.getString("Id") : null;
    String name = obj.has("Caption") ? obj.getString("Caption") : null;
    teachers = obj.has("TeacherRecords") ? parseTeacherProfiles(obj.getJsonArray("TeacherRecords")) : teachers;
    personnel = obj.has("PersonnelRecords") ? parseGroups(obj.getJsonArray("PersonnelRecords")) : personnel;
    // A TypeToken is needed because type erasure keeps Gson from recovering the ClassRecipient
    // element type from a List class literal. The JSON text is re-serialised from the wrapper
    // first.
    classes = obj.has("ClassRecords") ? new Gson().fromJson(obj.getJsonArray("ClassRecords").toString(), new TypeToken<List<ClassRecipient>>(){}.getType()) : classes;

    return new IndexEntry(id, name, showTeachers, teachers, personnel, classes);
  }

  public List<IndexEntry> parseTeacherGroups(JsonArray obj){
    List<IndexEntry> groups = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      groups.add(parseTeacherGroup(obj.getJsonObject(i)));
    }
    return groups;
  }

  /**
   * Keeps reply order. A reply whose timestamp fails under both patterns aborts the whole list.
   */
  public List<Message2> parseReplies(JsonArray obj) throws ParseException {
    List<Message2> messages = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      messages.add(parseReply(obj.getJsonObject(i)));
    }
    return messages;
  }

  /**
   * Tries the time-bearing pattern first and, on any failure, the date-only pattern. Only a
   * failure of the second parse escapes as ParseException.
   */
  public Message2 parseReply(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    String Id = obj.has("Id") ? obj.getString("Id") : null;

    String ContentHtml = obj.has("ContentHtml") ? obj.getString("ContentHtml") : null;

    Date TimeStamp = null;
    if(obj.has("TimeStamp")){
      try{
        // A date-only stamp lacks the HH:mm part, so this parse throws and the catch retries
        // without the time. A stamp that includes a time matches here directly.
        TimeStamp = sdf.parse(obj.getString("TimeStamp"));
      }catch (Exception ex){
        TimeStamp = sdf1.parse(obj.getString("TimeStamp"));
      }
    }

    int SenderId = obj.has("SenderId") ? obj.getInt("SenderId") : 0;

    int SenderType = obj.has("SenderType") ? obj.getInt("SenderType") : 0;

    String Sender = obj.has("Sender") ? obj.getString("Sender") : null;

    return new Message2(Id, ContentHtml, TimeStamp, SenderId, SenderType, Sender);
  }

  /**
   * Ids, day and coordinates default to 0, strings to null and flags to false. Start and End stay
   * raw strings and are not parsed into dates.
   */
  public Reservation parseReservation(JsonObjectWrapper obj) throws ParseException {

    // root level values
    int ReservationID = obj.has("ReservationID") ? obj.getInt("ReservationID") : 0;

    int ScheduleID = obj.has("ScheduleID") ? obj.getInt("ScheduleID") : 0;

    int Day = obj.has("Day") ? obj.getInt("Day") : 0;

    String Start = obj.has("Start") ? obj.getString("Start") : null;

    String End = obj.has("End") ? obj.getString("End") : null;

    String Color = obj.has("Color") ? obj.getString("Color") : null;

    int X1 = obj.has("X1") ? obj.getInt("X1") : 0;

    int Y1 = obj.has("Y1") ? obj.getInt("Y1") : 0;

    int X2 = obj.has("X2") ? obj.getInt("X2") : 0;

    int Y2 = obj.has("Y2") ? obj.getInt("Y2") : 0;

    String Class = obj.has("Class") ? obj.getString("Class") : null;

    boolean AllowEdit = obj.has("AllowEdit") ? obj.getBoolean("AllowEdit") : false;

    boolean AllowAddMoveRemove = obj.has("AllowAddMoveRemove") ? obj.getBoolean("AllowAddMoveRemove") : false;

    List<Course> Groups = new ArrayList<>();
    // Groups are parsed as full Course records, so a bad date in any nested course, homework, exam
    // or diary entry throws ParseException from here.
    Groups = obj.has("Groups") ? parseCourseList(obj.getJsonArray("Groups")) : Groups;

    List<Date> Dates = new ArrayList<>();
    // Dates use the day.month.year helper, unlike the dash-separated patterns used elsewhere in
    // this class.
    Dates = obj.has("Dates") ? parseDates(obj.getJsonArray("Dates")) : Dates;

    return new Reservation(ReservationID, ScheduleID, Day, Start, End, Color, X1, Y1, X2, Y2,
      Class, AllowEdit, AllowAddMoveRemove, Groups, Dates);

  }

  public List<Reservation> parseReservations(JsonArray obj) throws ParseException {
    List<Reservation> observations = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      observations.add(parseReservation(obj.getJsonObject(i)));
    }
    return observations;
  }

  /**
   * Converts one role entry. Photo is decoded through LoginResponse.decodePhoto whenever the key
   * exists; numeric fields default to 0 and EarlyEduUser to false.
   */
  public Role parseSchool(JsonObjectWrapper obj){
    // root level values
    String Slug = obj.has("Slug") ? obj.getString("Slug") : null;

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    int Type = obj.has("Type") ? obj.getInt("Type") : 0;

    int PrimusId = obj.has("PrimusId") ? obj.getInt("PrimusId") : 0;

    String FormKey = obj.has("FormKey") ? obj.getString("FormKey") : null;

    Bitmap Photo = obj.has("Photo") ?
      LoginResponse.decodePhoto(obj.getString("Photo")) : null;

    boolean EarlyEduUser = obj.has("EarlyEduUser") ? obj.getBoolean("EarlyEduUser") : false;

    String School = obj.has("School") ? obj.getString("School") : null;

    return new Role(Slug, Name, Type, PrimusId, FormKey, Photo, EarlyEduUser, School);
  }

  /**
   * One Role per array element, in order.
   */
  public List<Role> parseSchools(JsonArray schools){
    List<Role> roles = new ArrayList<>();
    for(int i = 0; i < schools.length(); i++){
      roles.add(parseSchool(schools.getJsonObject(i)));
    }
    return roles;
  }

  /**
   * Id defaults to 0 and both captions to null. The result is a Room even though the method reads
   * generic Id and caption keys.
   */
  public Room parseSubjectOption(JsonObjectWrapper obj){
    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    String Caption = obj.has("Caption") ? obj.getString("Caption") : null;

    String LongCaption = obj.has("LongCaption") ? obj.getString("LongCaption") : null;

    return new Room(Id, Caption, LongCaption);
  }

  /**
   * Builds a Lesson from a schedule event whose text fields are nested objects keyed "0". Type
   * defaults to "Teaching" and a Tyyppi value overrides it. This matters because the lesson count
   * below is computed only when the resulting type equals "Teaching".
   */
  public Lesson parseEventItem(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    String Type = obj.has("Type") ? obj.getString("Type") : "Teaching";
    String Id = obj.has("Id") ? obj.getString("Id") : null;

    String Schedule_Type = obj.has("Tyyppi") ? obj.getString("Tyyppi") : Type;
    Date Schedule_Date = new Date();
    // A missing or empty Date keeps the current time from new Date(). A non-empty value must match
    // day.month.year, or ParseException propagates to parseEventItems and aborts the list.
    Schedule_Date = obj.has("Date") && !obj.getString("Date").isEmpty() ? sdf.parse(obj.getString("Date")) : Schedule_Date;
    // Start and End are integers handed to TimeParser.parseMinutesToDate; a missing key gives null
    // rather than a default time.
    Date Schedule_Start = obj.has("Start") ? TimeParser.parseMinutesToDate(obj.getInt("Start")) : null;
    Date Schedule_End = obj.has("End") ? TimeParser.parseMinutesToDate(obj.getInt("End")) : null;
    // Text is taken only from the "0" entry of its object. An object without that entry yields
    // null, as does a missing Text key.
    String Schedule_Text = (obj.has("Text")) &&
      (obj.getJsonObject("Text").has("0")) ?
      obj.getJsonObject("Text").getString("0") :
      null;

    String Schedule_LongText = (obj.has("LongText")) &&
      (obj.getJsonObject("LongText").has("0")) ?
      obj.getJsonObject("LongText").getString("0") :
      null;
    // When LongText is absent but Text exists, LongText copies the short text. When LongText
    // exists without a "0" entry, it stays null and is not replaced.
    Schedule_LongText = (!obj.has("LongText") && obj.has("Text")) ?
      Schedule_Text :
      Schedule_LongText;

    String Schedule_AdditionalInfo = (obj.has("Lisatieto")) &&
      obj.getJsonObject("Lisatieto").has("0") ?
      obj.getJsonObject("Lisatieto").getString("0") :
      null;

    String Schedule_Notes = (obj.has("Muistiinpanot")) &&
      obj.getJsonObject("Muistiinpanot").has("0") ?
      obj.getJsonObject("Muistiinpanot").getString("0") :
      null;
    // Strips every run of non-digits before parsing, so "3 h" becomes "3" and yields 3. The count
    // is computed only for type "Teaching" and a non-empty value; otherwise it is 0. A value with
    // no digits at all leaves an empty string, which Integer.parseInt rejects with
    // NumberFormatException.
    int Schedule_Lessons = (obj.has("OppCount") && (obj.getJsonObject("OppCount").has("0")) &&
      Schedule_Type.equals("Teaching") && !obj.getJsonObject("OppCount").getString("0").isEmpty()) ?
      Integer.parseInt(obj.getJsonObject("OppCount").getString("0").replaceAll("\\D+","")) :
      0;
    List<TeacherRecipient> Schedule_Lecturers = new ArrayList<>();
    // Lecturers come from parseCards, which keeps only entries whose teacher card sits under "0"
    // then "0" and carries kortti.
    Schedule_Lecturers = obj.has("OpeInfo") ?
      parseCards(obj.getJsonObject("OpeInfo")) :
      Schedule_Lecturers;
    // Reads the Nimi field of the Lisaaja object directly; only the outer key is checked with
    // has().
    String Schedule_AddedBy = obj.has("Lisaaja") ?
      obj.getJsonObject("Lisaaja").getString("Nimi") :
      null;

    String Schedule_Button_Link = obj.has("Lk") ? obj.getString("Lk") : null;
    int color = Color.WHITE;
    // Prefixes "#" so Color.parseColor accepts the value: "FF8800" becomes "#FF8800", which gives
    // an opaque colour int. Without a Color key the event stays white. parseColor throws
    // IllegalArgumentException on text it cannot read.
    color = obj.has("Color") ? Color.parseColor("#"+obj.getString("Color")) : color;

    Lesson event = new Lesson(Id, Schedule_Type, Schedule_Date, Schedule_Start, Schedule_End,
      Schedule_Text, Schedule_LongText, Schedule_Button_Link, color, Schedule_AdditionalInfo,
      Schedule_Notes, Schedule_Lessons, Schedule_Lecturers, Schedule_AddedBy);

    return event;
  }

  /**
   * One Lesson per element, in order. The first date or colour failure aborts the list.
   */
  public List<Lesson> parseEventItems(JsonArray obj) throws ParseException {
    List<Lesson> items = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      items.add(parseEventItem(obj.getJsonObject(i)));
    }
    return items;
  }

  /**
   * Wraps the given room with its day layout. ViewOnly defaults to true, DayCount to 0, and the
   * day bounds to null when absent. The bounds are minute integers converted by TimeParser.
   */
  public RoomSchedule2 parseDaySchedule(JsonObjectWrapper obj, Room room) throws ParseException {

    boolean ViewOnly = true;
    ViewOnly = obj.has("ViewOnly") ? obj.getBoolean("ViewOnly") : ViewOnly;

    int DayCount = 0;
    DayCount = obj.has("DayCount") ? obj.getInt("DayCount") : DayCount;

    Date DayStarts = null;
    DayStarts = obj.has("DayStarts") ? TimeParser.parseMinutesToDate(obj.getInt("DayStarts")) : DayStarts;

    Date DayEnds = null;
    DayEnds = obj.has("DayEnds") ? TimeParser.parseMinutesToDate(obj.getInt("DayEnds")) : DayEnds;

    List<Lesson> Events = new ArrayList<>();
    // Events go through parseEventItems, so a single event with an unreadable date aborts the
    // whole room schedule.
    Events = obj.has("Events") ? parseEventItems(obj.getJsonArray("Events")) : Events;

    return new RoomSchedule2(room, ViewOnly, DayCount, DayStarts, DayEnds, Events);
  }

  /**
   * One Room per element via parseSubjectOption, in order; used for the Rooms arrays of courses.
   */
  public List<Room> parseSubjectOptions(JsonArray obj){
    List<Room> rooms = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      rooms.add(parseSubjectOption(obj.getJsonObject(i)));
    }
    return rooms;
  }

  /**
   * Reads reservations and terms from one object; each list stays empty when its key is missing.
   * DayInFocus is passed through unchanged.
   */
  public Schedule parseScheduleBundle(JsonObjectWrapper obj, Date DayInFocus) throws ParseException {

    List<Reservation> reservations = new ArrayList<>();
    reservations = obj.has("Schedule") ? parseReservations(obj.getJsonArray("Schedule")) : reservations;

    List<DateRange> terms = new ArrayList<>();
    // parseTerms rethrows date failures as ParseException with the failing term's JSON appended to
    // the message.
    terms = obj.has("Terms") ? parseTerms(obj.getJsonArray("Terms")) : terms;

    return new Schedule(reservations, terms, DayInFocus);
  }

  /**
   * Keeps only the four identifying fields. parseFile reads the same keys plus creation date,
   * size, owner, school and metadata.
   */
  public FileInfo parseAttachment(JsonObjectWrapper obj){
    // root level values
    String FileID = obj.has("fileID") ? obj.getString("fileID") : null;

    String filename = obj.has("filename") ? obj.getString("filename") : null;

    String urlDownload = obj.has("urlDownload") ? obj.getString("urlDownload") : null;

    String urlUI = obj.has("urlUI") ? obj.getString("urlUI") : null;

    return new FileInfo(FileID, filename, urlDownload, urlUI);
  }

  /**
   * Reads one day's reservations and its date. A missing date falls back to the current time,
   * while a date that does not match day.month.year throws.
   */
  public ReservationDay parseSchedulePlan(JsonObjectWrapper obj) throws ParseException {

    // first level values
    List<Reservation> reservations = new ArrayList<>();
    // Reservations are parsed first, so a bad reservation date fails before the day's own date is
    // read.
    reservations = obj.has("reservations") ? parseReservations(obj.getJsonArray("reservations")) : reservations;

    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    Date date = new Date();
    date = obj.has("date") ? sdf.parse(obj.getString("date")) : date;

    return new ReservationDay(reservations, date);
  }

  public List<FileInfo> parseAttachments(JsonArray obj){
    List<FileInfo> attachments = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      attachments.add(parseAttachment(obj.getJsonObject(i)));
    }
    return attachments;
  }

  /**
   * One ReservationDay per element, in order; parseSchedule uses it for the schedule array.
   */
  public List<ReservationDay> parseSchedulePlans(JsonArray obj) throws ParseException {
    List<ReservationDay> weeks = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      weeks.add(parseSchedulePlan(obj.getJsonObject(i)));
    }
    return weeks;
  }

  /**
   * childID defaults to -1 when childSlugID is missing, so an absent slug is distinct from a real
   * one. childPermissions stays the raw wrapper for ChildAccount to interpret, and setupcomplete
   * defaults to false.
   */
  public ChildAccount parseChildLink(JsonObjectWrapper obj){
    String parentUsername = obj.has("parentUsername") ? obj.getString("parentUsername") : null;
    String wilmaServer = obj.has("wilmaServer") ? obj.getString("wilmaServer") : null;
    int childID = obj.has("childSlugID") ? obj.getInt("childSlugID") : -1;
    JsonObjectWrapper permissions = obj.has("childPermissions") ? obj.getJsonObject("childPermissions") : null;
    String childName = obj.has("childName") ? obj.getString("childName") : null;
    String childSurname = obj.has("childSurname") ? obj.getString("childSurname") : null;
    String childUsername = obj.has("childUsername") ? obj.getString("childUsername") : null;
    boolean setupcomplete = obj.has("setupcomplete") ? obj.getBoolean("setupcomplete") : false;
    String keyChainId = obj.has("keyChainId") ? obj.optString("keyChainId", null) : null;
    return new ChildAccount(keyChainId, parentUsername, wilmaServer, childID, permissions, childName, childSurname, childUsername, setupcomplete);
  }

  /**
   * Builds an app.student Student from only Id and Name, defaulting to -1 and an empty string. The
   * remaining five text fields are filled with empty strings and the list with a new empty one.
   */
  public Student parseShortCourse(JsonObjectWrapper obj){
    int courseId = obj.optInt("Id", -1);
    String name = obj.optString("Name", "");
    return new Student(courseId, name, "", "", "", "", "", new ArrayList<>());
  }

  /**
   * Each feature flag defaults to false and version to 0 when its key is absent. The constructor
   * takes version last, after the seven flags, in a different order from the reads.
   */
  public CacheSettings parseFeatures(JsonObjectWrapper obj) throws org.json.JSONException {
    int version = obj.has("version") ? obj.getInt("version") : 0;
    boolean schedule = obj.has("schedule") ? obj.getBoolean("schedule") : false;
    boolean observations = obj.has("observations") ? obj.getBoolean("observations") : false;
    boolean news = obj.has("news") ? obj.getBoolean("news") : false;
    boolean homeworks = obj.has("homeworks") ? obj.getBoolean("homeworks") : false;
    boolean exams = obj.has("exams") ? obj.getBoolean("exams") : false;
    boolean groups = obj.has("groups") ? obj.getBoolean("groups") : false;
    boolean statistics = obj.has("statistics") ? obj.getBoolean("statistics") : false;
    return  new CacheSettings(schedule, observations, news, homeworks, exams, groups, statistics, version);
  }

  /**
   * One Student per element via parseShortCourse, in order.
   */
  public List<Student> parseShortCourses(JsonArray obj){
    List<Student> courses = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      courses.add(parseShortCourse(obj.getJsonObject(i)));
    }
    return courses;
  }

  /**
   * Builds a full Course and its nested lists. KurreId falls back to Id, so a record with Id 12
   * and no KurreId gets KurreId 12; FullCaption likewise falls back to CourseName.
   */
  public Course parseCourse(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // root level values
    List<TeacherRecipient> Teachers = new ArrayList<>();
    List<Homework> Homework = new ArrayList<>();
    List<Exam> Exams = new ArrayList<>();
    List<Room> Rooms = new ArrayList<>();
    List<SchoolClass> Students = new ArrayList<>();
    List<DiaryEntry> Diary = new ArrayList<>();

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    int KurreId = obj.has("KurreId") ? obj.getInt("KurreId") : Id;

    int CourseId = obj.has("CourseId") ? obj.getInt("CourseId") : 0;

    String CourseName = obj.has("CourseName") ? obj.getString("CourseName") : null;

    String ShortCaption = obj.has("ShortCaption") ? obj.getString("ShortCaption") : null;

    String FullCaption = obj.has("FullCaption") ? obj.getString("FullCaption") : CourseName;

    String CourseCode = obj.has("CourseCode") ? obj.getString("CourseCode") : null;

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    String Caption = obj.has("Caption") ? obj.getString("Caption") : null;

    Date StartDate = null;
    // Empty date strings are treated as absent and leave null instead of reaching the parser,
    // which would throw on them.
    StartDate = obj.has("StartDate") && !obj.getString("StartDate").isEmpty() ? sdf.parse(obj.getString("StartDate")) : StartDate;

    Date EndDate = null;
    EndDate = obj.has("EndDate") && !obj.getString("EndDate").isEmpty() ? sdf.parse(obj.getString("EndDate")) : EndDate;

    boolean Committed = obj.has("Committed") ? obj.getBoolean("Committed") : false;

    Teachers = obj.has("Teachers") ? parseTeacherList(obj.getJsonArray("Teachers")) : Teachers;

    // CourseId is passed to every homework item so each item records its course; when CourseId is
    // missing that id is 0.
    Homework = obj.has("Homework") ? parseHomeworkItems(obj.getJsonArray("Homework"), CourseId) : Homework;

    Rooms = obj.has("Rooms") ? parseSubjectOptions(obj.getJsonArray("Rooms")) : Rooms;

    Exams = obj.has("Exams") ? parseExams(obj.getJsonArray("Exams")) : Exams;

    // Students here are SchoolClass records from parseClassRefs, unlike parseCourseDetails, which
    // builds homework3 Student objects from the same key.
    Students = obj.has("Students") ? parseClassRefs(obj.getJsonArray("Students")) : Students;

    Diary = obj.has("Diary") ? parseDiaryEntries(obj.getJsonArray("Diary")) : Diary;

    return new Course(KurreId, CourseId, FullCaption, CourseCode, Name, Caption, ShortCaption, StartDate,
      EndDate, Committed, Teachers, Homework, Exams, Rooms, Students, Diary);
  }

  /**
   * Builds a recipient from an index entry whose Caption holds name and code together.
   * AllowTeacher is true whenever the key exists, regardless of its value, and encryption defaults
   * to false.
   */
  public TeacherRecipient parseTeacherProfile(JsonObjectWrapper obj){
    boolean AllowTeacher = obj.has("AllowTeacher");

    boolean encryption = obj.optBoolean("encryption", false);
    List<String> pgpKeys = new ArrayList<>();
    List<String> pgpNames = new ArrayList<>();
    if(encryption){
      if(obj.has("pgpKeys")){
        JsonArray keys = obj.getJsonArray("pgpKeys");
        for(int i = 0; i < keys.length(); i++){
          pgpKeys.add(keys.getString(i));
        }
      }
      if(obj.has("pgpNames")){
        JsonArray names = obj.getJsonArray("pgpNames");
        for(int i = 0; i < names.length(); i++){
          pgpNames.add(names.getString(i));
        }
      }
    }
    // Id arrives as a string and is converted with Integer.parseInt; a non-numeric value throws
    // NumberFormatException.
    int Id = obj.has("Id") ? Integer.parseInt(obj.getString("Id")) : 0;

    String Name = null;
    String Code = null;
    if(obj.has("Caption")){
      // Splitting on either parenthesis yields the name before "(" and the code between the
      // brackets. For example, "Name Surname (ABC)" gives the name "Name Surname " with its
      // trailing space kept and the code "ABC".
      Code = obj.getString("Caption").split("[()]")[1];
      Name = obj.getString("Caption").split("[()]")[0];
    };

    return new TeacherRecipient(Id, Name, Code, AllowTeacher, encryption, pgpKeys, pgpNames);
  }

  /**
   * Scans every array element for Schedule and Terms keys. If several elements carry the same key,
   * the last one replaces the earlier list rather than merging into it.
   */
  public Schedule parseScheduleAndTerms(JsonArray obj, Date dateInFocus) throws ParseException {
    List<Reservation> reservations = new ArrayList<>();
    List<DateRange> terms = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      JsonObjectWrapper item = obj.getJsonObject(i);
      if(item.has("Schedule")){
        reservations = parseReservations(item.getJsonArray("Schedule"));
      }
      if(item.has("Terms")){
        terms = parseTerms(item.getJsonArray("Terms"));
      }
    }
    return new Schedule(reservations, terms, dateInFocus);
  }

  /**
   * One recipient per element via the caption-splitting parseTeacherProfile, in order.
   */
  public List<TeacherRecipient> parseTeacherProfiles(JsonArray obj){
    List<TeacherRecipient> teachers = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      teachers.add(parseTeacherProfile(obj.getJsonObject(i)));
    }
    return teachers;
  }

  /**
   * Uses lowercase keys ("schedule", "terms") and per-day plans, unlike parseScheduleBundle, which
   * reads capitalised keys and a flat reservation list.
   */
  public SchoolSchedule parseSchedule(JsonObjectWrapper obj) throws ParseException {

    List<ReservationDay> schedule = new ArrayList<>();
    schedule =  obj.has("schedule") ? parseSchedulePlans(obj.getJsonArray("schedule")) : schedule;

    List<DateRange> terms = new ArrayList<>();
    terms = obj.has("terms") ? parseTerms(obj.getJsonArray("terms")) : terms;

    return new SchoolSchedule(schedule, terms);
  }

  /**
   * Numeric fields default to -1 rather than 0, so a missing Class or SchoolId can be told apart
   * from a real zero.
   */
  public SchoolClass parseClassRef(JsonObjectWrapper obj){
    int Id = obj.has("Id") ? obj.getInt("Id") : -1;

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    int className = obj.has("Class") ? obj.getInt("Class") : -1;

    String ClassName = obj.has("ClassName") ? obj.getString("ClassName") : null;

    int SchoolId = obj.has("SchoolId") ? obj.getInt("SchoolId") : -1;

    return new SchoolClass(Id, Name, className, ClassName, SchoolId);
  }

  /**
   * Accepts several naming schemes for the same teacher, and later assignments win. Id beats
   * PrimusId, which beats TeacherId, so {"TeacherId":3,"Id":9} yields 9.
   */
  public TeacherRecipient parseTeacher(JsonObjectWrapper obj) {
    int Id = 0;
    Id = obj.has("TeacherId") ? obj.getInt("TeacherId") : Id;
    Id = obj.has("PrimusId") ? obj.getInt("PrimusId") : Id;
    Id = obj.has("Id") ? obj.getInt("Id") : Id;

    String Code = null;
    Code = obj.has("TeacherCode") ? obj.getString("TeacherCode") : Code;
    // Caption overrides TeacherCode, and below, LongCaption overrides TeacherName; a record with
    // neither pair leaves null.
    Code = obj.has("Caption") ? obj.getString("Caption") : Code;

    String Name = null;
    Name = obj.has("TeacherName") ? obj.getString("TeacherName") : Name;
    Name = obj.has("LongCaption") ? obj.getString("LongCaption") : Name;

    boolean encryption = obj.optBoolean("encryption");
    List<String> pgpKeys = new ArrayList<>();
    List<String> pgpNames = new ArrayList<>();
    if(encryption){
      if(obj.has("pgpKeys")){
        JsonArray keys = obj.getJsonArray("pgpKeys");
        for(int i = 0; i < keys.length(); i++){
          pgpKeys.add(keys.getString(i));
        }
      }
      if(obj.has("pgpNames")){
        JsonArray names = obj.getJsonArray("pgpNames");
        for(int i = 0; i < names.length(); i++){
          pgpNames.add(names.getString(i));
        }
      }
    }

    // Uses the six-argument constructor without the AllowTeacher flag that parseTeacherProfile
    // passes.
    return new TeacherRecipient(Id, Name, Code, encryption, pgpKeys, pgpNames);
  }

  /**
   * Runs the same steps as parseEventItem, but also extracts at most one room from HuoneInfo and
   * returns a TeacherDetail.
   */
  public TeacherDetail parseDiaryEvent(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    String Type = obj.has("Type") ? obj.getString("Type") : "Teaching";
    String Id = obj.has("Id") ? obj.getString("Id") : null;

    String Schedule_Type = obj.has("Tyyppi") ? obj.getString("Tyyppi") : Type;
    Date Schedule_Date = new Date();
    Schedule_Date = obj.has("Date") && !obj.getString("Date").isEmpty() ? sdf.parse(obj.getString("Date")) : Schedule_Date;
    Date Schedule_Start = obj.has("Start") ? TimeParser.parseMinutesToDate(obj.getInt("Start")) : null;
    Date Schedule_End = obj.has("End") ? TimeParser.parseMinutesToDate(obj.getInt("End")) : null;
    String Schedule_Text = (obj.has("Text")) &&
      (obj.getJsonObject("Text").has("0")) ?
      obj.getJsonObject("Text").getString("0") :
      null;

    String Schedule_LongText = (obj.has("LongText")) &&
      (obj.getJsonObject("LongText").has("0")) ?
      obj.getJsonObject("LongText").getString("0") :
      null;
    Schedule_LongText = (!obj.has("LongText") && obj.has("Text")) ?
      Schedule_Text :
      Schedule_LongText;

    List<CourseItem> Schedule_Rooms = new ArrayList<>();
    if(obj.has("HuoneInfo")){
      JsonObjectWrapper lkObj = obj.getJsonObject("HuoneInfo");
      // Follows the first key returned by keys() at each level while that key is "0". For
      // {"0":{"0":{"kortti":...}}} it descends twice and stops at the object holding kortti. If a
      // level turns out empty, exhausted becomes true and no room is added.
      if(lkObj.keys().hasNext()){
        String nextKey = lkObj.keys().next();
        boolean exhausted = false;
        // descend through nested "0" keys down to the room object
        while(nextKey.equals("0") && !exhausted){
          lkObj = lkObj.getJsonObject(nextKey);
          exhausted = !lkObj.keys().hasNext();
          if(!exhausted){
            nextKey = lkObj.keys().next();
          }
        }
        // At most one room is added, taken from the first level whose first key is not "0"; a
        // missing kortti gives -1 as the id.
        if(!exhausted){
          int id = lkObj.optInt("kortti", -1);
          String tunniste = lkObj.optString("tunniste");
          String lyhenne = lkObj.optString("lyhenne");
          String nimi = lkObj.optString("nimi");
          Schedule_Rooms.add(new CourseItem(id, tunniste, lyhenne, nimi));
        }
      }
    }

    String Schedule_AdditionalInfo = (obj.has("Lisatieto")) &&
      obj.getJsonObject("Lisatieto").has("0") ?
      obj.getJsonObject("Lisatieto").getString("0") :
      null;

    String Schedule_Notes = (obj.has("Muistiinpanot")) &&
      obj.getJsonObject("Muistiinpanot").has("0") ?
      obj.getJsonObject("Muistiinpanot").getString("0") :
      null;
    // The lesson count follows the same rule as in parseEventItem: digits only, type "Teaching"
    // only, and 0 otherwise.
    int Schedule_Lessons = (obj.has("OppCount") && (obj.getJsonObject("OppCount").has("0")) &&
      Schedule_Type.equals("Teaching") && !obj.getJsonObject("OppCount").getString("0").isEmpty()) ?
      Integer.parseInt(obj.getJsonObject("OppCount").getString("0").replaceAll("\\D+","")) :
      0;
    List<TeacherRecipient> Schedule_Lecturers = new ArrayList<>();
    Schedule_Lecturers = obj.has("OpeInfo") ?
      parseCards(obj.getJsonObject("OpeInfo")) :
      Schedule_Lecturers;

    String Schedule_AddedBy = obj.has("Lisaaja") ?
      obj.getJsonObject("Lisaaja").getString("Nimi") :
      null;

    String Schedule_Button_Link = obj.has("Lk") ? obj.getString("Lk") : null;
    int color = Color.WHITE;
    // The same "#" prefix rule as parseEventItem applies; the colour stays white when the key is
    // absent.
    color = obj.has("Color") ? Color.parseColor("#"+obj.getString("Color")) : color;

    TeacherDetail event = new TeacherDetail(Id, Schedule_Type, Schedule_Date, Schedule_Start, Schedule_End,
      Schedule_Text, Schedule_LongText, Schedule_Button_Link, color, Schedule_AdditionalInfo,
      Schedule_Notes, Schedule_Lessons, Schedule_Lecturers, Schedule_AddedBy, Schedule_Rooms);

    return event;
  }

  /**
   * Date uses the dash-separated year-month-day pattern. A present Lesson or Note key is read
   * through optString with an empty-string fallback, while an absent key leaves null.
   */
  public DiaryEntry parseDiaryNote(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    Date Date = null;
    Date = obj.has("Date") ? sdf.parse(obj.getString("Date")) : Date;

    String Lesson = null;
    Lesson = obj.has("Lesson") ? obj.optString("Lesson", "") : Lesson;

    String Note = null;
    Note = obj.has("Note") ? obj.optString("Note", "") : Note;

    TeacherRecipient Teacher = null;
    // The teacher is parsed from this same object by parseTeacher, and only when both TeacherId
    // and TeacherName exist. Because parseTeacher gives Id the highest precedence, an Id key on
    // the diary entry also becomes the teacher's id.
    Teacher = (obj.has("TeacherId") && obj.has("TeacherName")) ? parseTeacher(obj) : Teacher;

    return new DiaryEntry(Date, Lesson, Note, Teacher);
  }

  public List<TeacherDetail> parseDiaryEvents(JsonArray obj) throws ParseException {
    List<TeacherDetail> events = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      events.add(parseDiaryEvent(obj.getJsonObject(i)));
    }
    return events;
  }

  /**
   * Hands the whole EventData object to Gson with "yyyy-MM-dd HH:mm" as the Date pattern, so
   * EventList's field names must match the JSON keys.
   */
  public EventList parseEventData(JsonObjectWrapper obj){
    return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(obj.toString(), EventList.class);
  }

  /**
   * Teacher-side counterpart of parseDaySchedule. It uses the same defaults (ViewOnly true,
   * DayCount 0, null bounds), but events become TeacherDetail via parseDiaryEvents and no room is
   * attached.
   */
  public TeacherResponse parseDayPlan(JsonObjectWrapper obj) throws ParseException {

    // root level values
    boolean ViewOnly = true;
    ViewOnly = obj.has("ViewOnly") ? obj.getBoolean("ViewOnly") : ViewOnly;

    int DayCount = 0;
    DayCount = obj.has("DayCount") ? obj.getInt("DayCount") : DayCount;

    Date DayStarts = null;
    DayStarts = obj.has("DayStarts") ? TimeParser.parseMinutesToDate(obj.getInt("DayStarts")) : DayStarts;

    Date DayEnds = null;
    DayEnds = obj.has("DayEnds") ? TimeParser.parseMinutesToDate(obj.getInt("DayEnds")) : DayEnds;

    List<TeacherDetail> Events = new ArrayList<>();
    Events = obj.has("Events") ? parseDiaryEvents(obj.getJsonArray("Events")) : Events;

    return new TeacherResponse(ViewOnly, DayCount, DayStarts, DayEnds, Events);
  }

  /**
   * Builds one exam. Name and Info pass through ContentDecoder.parse(...).text(), while Grade and
   * VerbalGrade are kept as raw strings. Date uses the dash-separated pattern.
   */
  public Exam parseExam(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // root level values
    List<TeacherRecipient> Teachers = new ArrayList<>();
    Teachers = obj.has("Teachers") ? parseTeacherList(obj.getJsonArray("Teachers")) : Teachers;

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    int ExamId = obj.has("ExamId") ? obj.getInt("ExamId") : 0;

    Course Course = null;
    // A course is built when CourseId and at least one of Course or CourseTitle exist. Its title
    // falls back to the Course value when CourseTitle is missing.
    if(obj.has("CourseId") && (obj.has("Course") || obj.has("CourseTitle"))){
      String CourseTitle = obj.has("CourseTitle") ? obj.getString("CourseTitle") : null;
      int CourseId = obj.getInt("CourseId");
      String CourseName = obj.getString("Course");
      Course = new Course(
        CourseName,
        CourseTitle == null ? CourseName : CourseTitle,
        CourseId
      );
    }

    String Name = null;
    Name = obj.has("Name") ? ContentDecoder.parse(obj.getString("Name")).text(): Name;

    String Grade = null;
    Grade = obj.has("Grade") ? obj.getString("Grade") : Grade;

    String VerbalGrade = null;
    VerbalGrade = obj.has("VerbalGrade") ? obj.getString("VerbalGrade") : VerbalGrade;

    Date Date = null;
    Date = obj.has("Date") ? sdf.parse(obj.getString("Date")) : Date;

    String Info = null;
    Info = obj.has("Info") ? ContentDecoder.parse(obj.getString("Info")).text() : Info;

    return new Exam(Id, ExamId, Course, Name, Grade, VerbalGrade, Teachers, Date, Info);
  }

  @SneakyThrows
  public DateRange parseTerm(JsonObjectWrapper obj){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    Date StartDate = null;
    // Empty strings count as absent and give null; the name defaults to null as well.
    StartDate = obj.has("StartDate") && !obj.getString("StartDate").isEmpty() ? sdf.parse(obj.getString("StartDate")) : StartDate;

    Date EndDate = null;
    EndDate = obj.has("EndDate") && !obj.getString("EndDate").isEmpty() ? sdf.parse(obj.getString("EndDate")) : EndDate;

    return new DateRange(Name, StartDate, EndDate);
  }

  /**
   * The createDate pattern has no separator between day and hour, so the text must run the date
   * straight into the time. A space between them fails to match and throws ParseException.
   */
  public FileInfo parseFile(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.getDefault());

    // root level values
    String FileID = obj.has("fileID") ? obj.getString("fileID") : null;

    String filename = obj.has("filename") ? obj.getString("filename") : null;

    String urlDownload = obj.has("urlDownload") ? obj.getString("urlDownload") : null;

    String urlUI = obj.has("urlUI") ? obj.getString("urlUI") : null;

    Date createDate = null;
    createDate = obj.has("createDate") ? sdf.parse(obj.getString("createDate")) : createDate;

    int fileSize = -1;
    // fileSize defaults to -1, which keeps an unknown size apart from an empty file of size 0.
    fileSize = obj.has("fileSize") ? obj.getInt("fileSize") : fileSize;

    String Username = null;
    String School = null;

    Username = (obj.has("Username")) ? obj.getString("Username") : null;

    School = obj.has("School") ? obj.getString("School") : null;

    List<MetaDataEntry> metaData = new ArrayList<>();
    // Metadata entries keep their value as the raw object returned by get, so the value's type
    // depends on the JSON.
    metaData = obj.has("metaData") ? parseParams(obj.getJsonArray("metaData")) : metaData;

    boolean image = false;
    image = obj.has("image") ? obj.getBoolean("image") : image;

    String mimetype = null;
    mimetype = obj.has("mimetype") ? obj.getString("mimetype") : mimetype;

    return new FileInfo(FileID, filename, urlDownload, urlUI, createDate, fileSize, Username,
      School, metaData, image, mimetype);
  }

  /**
   * Mirrors parseCourse but builds app.homework3.Course. It reads no ShortCaption and parses
   * Students as homework3 Student objects; parseSyncPayload reaches it through
   * parseCourseDetailsList.
   */
  public app.homework3.Course parseCourseDetails(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // root level values
    List<TeacherRecipient> Teachers = new ArrayList<>();
    List<Homework> Homework = new ArrayList<>();
    List<Exam> Exams = new ArrayList<>();
    List<Room> Rooms = new ArrayList<>();
    List<app.homework3.Student> Students = new ArrayList<>();
    List<DiaryEntry> Diary = new ArrayList<>();

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    int KurreId = obj.has("KurreId") ? obj.getInt("KurreId") : Id;

    int CourseId = obj.has("CourseId") ? obj.getInt("CourseId") : 0;

    String CourseName = obj.has("CourseName") ? obj.getString("CourseName") : null;

    String FullCaption = obj.has("FullCaption") ? obj.getString("FullCaption") : CourseName;

    String CourseCode = obj.has("CourseCode") ? obj.getString("CourseCode") : null;

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    String Caption = obj.has("Caption") ? obj.getString("Caption") : null;

    Date StartDate = null;
    StartDate = obj.has("StartDate") && !obj.getString("StartDate").isEmpty() ? sdf.parse(obj.getString("StartDate")) : StartDate;

    Date EndDate = null;
    EndDate = obj.has("EndDate") && !obj.getString("EndDate").isEmpty() ? sdf.parse(obj.getString("EndDate")) : EndDate;

    boolean Committed = obj.has("Committed") ? obj.getBoolean("Committed") : false;

    Teachers = obj.has("Teachers") ? parseTeacherList(obj.getJsonArray("Teachers")) : Teachers;

    Homework = obj.has("Homework") ? parseHomeworkItems(obj.getJsonArray("Homework"), CourseId) : Homework;

    Rooms = obj.has("Rooms") ? parseSubjectOptions(obj.getJsonArray("Rooms")) : Rooms;

    Exams = obj.has("Exams") ? parseExams(obj.getJsonArray("Exams")) : Exams;

    Students = obj.has("Students") ? parseStudents(obj.getJsonArray("Students")) : Students;

    Diary = obj.has("Diary") ? parseDiaryEntries(obj.getJsonArray("Diary")) : Diary;

    return new app.homework3.Course(KurreId, CourseId, FullCaption, CourseCode, Name, Caption, StartDate,
      EndDate, Committed, Teachers, Homework, Exams, Rooms, Students, Diary);
  }

  /**
   * Builds a message summary with its replies, recipients and optional event data. TimeStamp must
   * include the time, with no date-only fallback.
   */
  public Message3 parseMessage(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    String Subject = obj.has("Subject") ? obj.getString("Subject") : null;

    Date TimeStamp = obj.has("TimeStamp") ?
      sdf.parse(obj.getString("TimeStamp")) : null;

    String Folder = obj.has("Folder") ? obj.getString("Folder") : null;

    int SenderId = obj.has("SenderId") ? obj.getInt("SenderId") : 0;

    int SenderType = 0;
    String SenderStudentName = null;
    int SenderPasswdID = 0;
    String SenderGuardianName = null;
    if(obj.has("SenderType")){
      SenderType = obj.getInt("SenderType");
      // Sender type 4 carries extra student and guardian fields. For any other type those fields
      // stay null and 0, even if present in the JSON.
      if(SenderType == 4){
        SenderStudentName = obj.has("SenderStudentName") ? obj.getString("SenderStudentName") : SenderStudentName;

        SenderPasswdID = obj.has("SenderPasswdID") ? obj.getInt("SenderPasswdID") : SenderPasswdID;

        SenderGuardianName = obj.has("SenderGuardianName") ? obj.getString("SenderGuardianName") : SenderGuardianName;
      }
    }

    String Sender = obj.has("Sender") ? obj.getString("Sender") : null;

    int Replies = obj.has("Replies") ? obj.getInt("Replies") : 0;

    int Status = obj.has("Status") ? obj.getInt("Status") : 0;

    boolean AllowCollatedReply = obj.has("AllowCollatedReply") ? obj.getBoolean("AllowCollatedReply") : false;

    boolean AllowForward = obj.has("AllowForward") ? obj.getBoolean("AllowForward") : false;

    String ContentHtml = obj.has("ContentHtml") ? obj.getString("ContentHtml") : null;

    List<Message2> ReplyList = new ArrayList<>();
    // Replies parse with a date-only fallback in parseReply, unlike this message's own TimeStamp.
    ReplyList = obj.has("ReplyList") ? parseReplies(obj.getJsonArray("ReplyList")) : ReplyList;

    int RecipientCount = 0;
    RecipientCount = obj.has("RecipientCount") ? obj.getInt("RecipientCount") : RecipientCount;

    List<String> Recipients = new ArrayList<>();
    Recipients = obj.has("Recipients") ? parseStrings(obj.getJsonArray("Recipients")) : Recipients;

    String ContentBBCode = obj.has("ContentBBCode") ? obj.getString("ContentBBCode") : null;

    boolean IsEvent = false;
    EventList EventData = null;
    // IsEvent follows from the presence of EventData, which Gson maps onto an EventList. Without
    // the key the event data stays null.
    if(obj.has("EventData")){
      IsEvent = true;
      EventData = parseEventData(obj.getJsonObject("EventData"));
    }

    return new Message3(Id, Subject, TimeStamp, Folder, SenderId, SenderType, Sender,
      Status, Replies, SenderStudentName, SenderGuardianName, SenderPasswdID, AllowCollatedReply,
      AllowForward, ReplyList, RecipientCount, Recipients, ContentBBCode, ContentHtml, IsEvent, EventData);
  }

  /**
   * One homework3 Course per element, in order; a date failure in any course aborts the list.
   */
  public List<app.homework3.Course> parseCourseDetailsList(JsonArray obj) throws ParseException {
    List<app.homework3.Course> courses = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      courses.add(parseCourseDetails(obj.getJsonObject(i)));
    }
    return courses;
  }

  /**
   * One full Message3 per element via parseMessage, in order.
   */
  public List<Message3> parseMessages(JsonArray obj) throws ParseException {
    List<Message3> messages = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      messages.add(parseMessage(obj.getJsonObject(i)));
    }
    return messages;
  }

  /**
   * Maps the whole object onto HomeworkLists with Gson. Every Date field goes through the adapter
   * below, so a badly formatted date becomes null for that field instead of failing the whole
   * mapping.
   */
  public HomeworkLists parseHomeworks(JsonObjectWrapper obj){
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

      // A new adapter and formatter are built on each call, so this formatter is never reused
      // across calls of this method.
      final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

      @Override
      public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
          return this.format.parse(json.getAsString());
        } catch (ParseException e) {
          // Swallows the error and yields null for that one field only.
          return null;
        }
      }

    });
    return builder.create().fromJson(obj.toString(), HomeworkLists.class);
  }

  /**
   * Parses full Course records through parseCourse. Reservation groups and login groups both go
   * through here, so a nested date error aborts the caller.
   */
  public List<Course> parseCourseList(JsonArray obj) throws ParseException {
    List<Course> courses = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      courses.add(parseCourse(obj.getJsonObject(i)));
    }
    return courses;
  }

  /**
   * Reads homeworks, courses and schedule without has() checks, so the payload is expected to
   * carry all three keys. Homeworks go through Gson, while courses and schedule use the manual
   * parsers.
   */
  public DashboardData parseSyncPayload(JsonObjectWrapper obj) throws ParseException {
    HomeworkLists homeworks = parseHomeworks(obj.getJsonObject("homeworks"));
    List<app.homework3.Course> courses = parseCourseDetailsList(obj.getJsonArray("courses"));
    SchoolSchedule schedule = parseSchedule(obj.getJsonObject("schedule"));
    return new DashboardData(homeworks, courses, schedule);
  }

  /**
   * Uses the same encryption handling as parseGroup: keys and names are read only when encryption
   * is true. Ids and the role are kept as strings, each defaulting to null.
   */
  public Guardian parseAccount(JsonObjectWrapper obj){
    boolean encryption = obj.optBoolean("encryption");
    List<String> pgpKeys = new ArrayList<>();
    List<String> pgpNames = new ArrayList<>();
    if(encryption){
      if(obj.has("pgpKeys")){
        JsonArray keys = obj.getJsonArray("pgpKeys");
        for(int i = 0; i < keys.length(); i++){
          pgpKeys.add(keys.getString(i));
        }
      }
      if(obj.has("pgpNames")){
        JsonArray names = obj.getJsonArray("pgpNames");
        for(int i = 0; i < names.length(); i++){
          pgpNames.add(names.getString(i));
        }
      }
    }
    String Id = obj.has("Id") ? obj.getString("Id") : null;
    String Caption = obj.has("Caption") ? obj.getString("Caption") : null;
    String Role = obj.has("Role") ? obj.getString("Role") : null;
    String PasswdID = obj.has("PasswdID") ? obj.getString("PasswdID") : null;
    String ClassID = obj.has("ClassID") ? obj.getString("ClassID") : null;
    String Title = obj.has("Title") ? obj.getString("Title") : null;

    return new Guardian(Id, Caption, Role, PasswdID, ClassID, Title, encryption, pgpKeys, pgpNames);
  }

  /**
   * Numeric fields default to -1. The layout matches parseClassRef, but the result is the
   * homework3 Student type.
   */
  public app.homework3.Student parseStudent(JsonObjectWrapper obj){
    int Id = obj.has("Id") ? obj.getInt("Id") : -1;

    String Name = obj.has("Name") ? obj.getString("Name") : null;

    int className = obj.has("Class") ? obj.getInt("Class") : -1;

    String ClassName = obj.has("ClassName") ? obj.getString("ClassName") : null;

    int SchoolId = obj.has("SchoolId") ? obj.getInt("SchoolId") : -1;

    return new app.homework3.Student(Id, Name, className, ClassName, SchoolId);
  }

  public List<Guardian> parseAccounts(JsonArray obj){
    List<Guardian> accounts = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      accounts.add(parseAccount(obj.getJsonObject(i)));
    }
    return accounts;
  }

  /**
   * Missing fields become null. The constructor takes name before url, in a different order from
   * the reads.
   */
  public ServerInfo parseServerLink(JsonObjectWrapper obj){
    String url = obj.has("url") ? obj.getString("url") : null;

    String name = obj.has("name") ? obj.getString("name") : null;

    String formerUrl = obj.has("formerUrl") ? obj.getString("formerUrl") : null;

    return new ServerInfo(name, url, formerUrl);
  }

  /**
   * Assembles the login response from top-level fields and the nested Exams, Observations, News,
   * Groups, Roles and Messages arrays. Each missing array leaves an empty list, and a date failure
   * that propagates from any nested parser aborts the whole login parse.
   */
  public LoginResponse parseUser(JsonObjectWrapper obj) throws ParseException {

    List<Message3> messages = new ArrayList<>();

    // first level values
    List<Exam> exams = new ArrayList<>();
    List<LessonEvent> observations = new ArrayList<>();
    List<Post> news = new ArrayList<>();
    List<Course> groups = new ArrayList<>();
    List<Role> schools = new ArrayList<>();

    String LoginResult = obj.has("LoginResult") ? obj.getString("LoginResult") : null;

    String WilmaId = obj.has("WilmaId") ? obj.getString("WilmaId") : null;

    int ApiVersion = 0;
    ApiVersion = obj.has("ApiVersion") ? obj.getInt("ApiVersion") : ApiVersion;

    FormRole role;
    String Name = (obj.has("Name")) ? obj.getString("Name") : null;

    // Type and PrimusId default to -1 here, whereas parseSchool defaults both to 0.
    int Type = -1;
    Type = obj.has("Type") ? obj.getInt("Type") : Type;

    int PrimusId = -1;
    PrimusId = obj.has("PrimusId") ? obj.getInt("PrimusId") : PrimusId;

    String FormKey = null;
    FormKey = obj.has("FormKey") ? obj.getString("FormKey") : FormKey;

    role = new FormRole(Name, Type, PrimusId, FormKey);

    String School = null;
    School = obj.has("School") ? obj.getString("School") : School;

    exams = obj.has("Exams") ? parseExams(obj.getJsonArray("Exams")) : exams;

    observations = obj.has("Observations") ? parseObservations(obj.getJsonArray("Observations")) : observations;

    news = obj.has("News") ? parseNewsList(obj.getJsonArray("News")) : news;

    groups = obj.has("Groups") ? parseCourseList(obj.getJsonArray("Groups")) : groups;

    Bitmap photo = null;
    // The photo is decoded only when present and non-empty; otherwise it stays null.
    photo = obj.has("Photo") && !obj.getString("Photo").isEmpty() ?
      LoginResponse.decodePhoto(obj.getString("Photo")) : null;

    boolean EarlyEduUser = false;
    EarlyEduUser = obj.has("EarlyEduUser") ? obj.getBoolean("EarlyEduUser") : EarlyEduUser;

    schools = obj.has("Roles") ? parseSchools(obj.getJsonArray("Roles")) : schools;

    // Messages use parseMessageList, the detail variant, which has a date-only timestamp fallback
    // and no reply list or event data.
    messages = obj.has("Messages") ? parseMessageList(obj.getJsonArray("Messages")) : messages;

    return new LoginResponse(LoginResult, WilmaId, role, ApiVersion, School, exams, observations, news, groups, photo, EarlyEduUser, schools, messages);
  }

  public List<ServerInfo> parseServerLinks(JsonArray obj){
    List<ServerInfo> links = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      links.add(parseServerLink(obj.getJsonObject(i)));
    }
    return links;
  }

  /**
   * Every item gets the caller's CourseId. A missing Date stays null; a present one must match the
   * dash-separated pattern.
   */
  public Homework parseHomeworkItem(JsonObjectWrapper obj, int CourseId) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    Date Date = null;
    Date = obj.has("Date") ? sdf.parse(obj.getString("Date")) : Date;

    String Homework = null;
    Homework = obj.has("Homework") ? obj.getString("Homework") : Homework;

    return new Homework(Date, Homework, CourseId);
  }

  /**
   * The card number is read as a string and converted with Integer.valueOf. -1 means the kortti
   * key is absent, and the recipient carries no encryption data.
   */
  public TeacherRecipient parseCardTeacher(JsonObjectWrapper jsonObject){
    int Id = (jsonObject.has("kortti")) ? Integer.valueOf(jsonObject.getString("kortti")) : -1;

    String Code = (jsonObject.has("lyhenne")) ? jsonObject.getString("lyhenne") : null;

    String Name = (jsonObject.has("nimi")) ? jsonObject.getString("nimi") : null;

    return new TeacherRecipient(Id, Name, Code, false, new ArrayList<>(), new ArrayList<>());
  }

  public List<Homework> parseHomeworkItems(JsonArray obj, int CourseId) throws ParseException {
    List<Homework> homeworkItems = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      homeworkItems.add(parseHomeworkItem(obj.getJsonObject(i), CourseId));
    }
    return homeworkItems;
  }

  // Each entry holds its teacher card nested under the keys "0" -> "0".
  public List<TeacherRecipient> parseCards(JsonObjectWrapper obj){
    // Collects teacher cards from an object whose values each wrap a card under "0" then "0".
    // Result order follows keys().
    List<TeacherRecipient> cards = new ArrayList<>();

    // Only object-valued entries are examined. Other values, and objects lacking the "0", "0",
    // kortti chain, are skipped, so the result can be shorter than the number of keys.
    Iterator<String> keyIterator = obj.keys();
    while(keyIterator.hasNext()){
          String key = keyIterator.next();
          if(obj.get(key) instanceof JsonObjectWrapper){
            JsonObjectWrapper objta = obj.getJsonObject(key);
            if(objta.has("0") &&
            objta.getJsonObject("0").has("0") &&
            objta.getJsonObject("0").getJsonObject("0").has("kortti")){
              cards.add(parseCardTeacher(objta.getJsonObject("0").getJsonObject("0")));
            }
          }

    }
    return cards;
  }

  /**
   * Compared with parseMessage, the timestamp retries as date-only, and AllowForward, the reply
   * list, recipients and event data are not read; null is passed for the event data.
   */
  public Message3 parseMessageDetail(JsonObjectWrapper obj) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    String Subject = obj.has("Subject") ? obj.getString("Subject") : null;

    Date TimeStamp = null;
    if(obj.has("TimeStamp")){
      try{
        TimeStamp = sdf.parse(obj.getString("TimeStamp"));
      }catch (Exception ex){
        TimeStamp = sdf1.parse(obj.getString("TimeStamp"));
      }
    }

    String Folder = obj.has("Folder") ? obj.getString("Folder") : null;

    int SenderId = obj.has("SenderId") ? obj.getInt("SenderId") : 0;

    int SenderType = 0;
    String SenderStudentName = null;
    int SenderPasswdID = 0;
    String SenderGuardianName = null;
    if(obj.has("SenderType")){
      SenderType = obj.getInt("SenderType");
      if(SenderType == 4){
        SenderStudentName = obj.has("SenderStudentName") ? obj.getString("SenderStudentName") : SenderStudentName;

        SenderPasswdID = obj.has("SenderPasswdID") ? obj.getInt("SenderPasswdID") : SenderPasswdID;

        SenderGuardianName = obj.has("SenderGuardianName") ? obj.getString("SenderGuardianName") : SenderGuardianName;
      }
    }

    String Sender = obj.has("Sender") ? obj.getString("Sender") : null;

    int Replies = obj.has("Replies") ? obj.getInt("Replies") : 0;

    int Status = obj.has("Status") ? obj.getInt("Status") : 0;

    boolean AllowCollatedReply = obj.has("AllowCollatedReply") ? obj.getBoolean("AllowCollatedReply") : false;

    String ContentHtml = obj.has("ContentHtml") ? obj.getString("ContentHtml") : null;

    boolean IsEvent = false;
    // Presence of the key alone sets IsEvent, so a JSON value of false still gives true.
    if(obj.has("IsEvent")){
      IsEvent = true;
    }

    return new Message3(Id, Subject, TimeStamp, Folder, SenderId, SenderType, Sender,
      Status, Replies, SenderStudentName, SenderGuardianName, SenderPasswdID, AllowCollatedReply,
      ContentHtml, IsEvent, null);
  }

  /**
   * One ChildAccount per element via parseChildLink, in order.
   */
  public List<ChildAccount> parseChildLinks(JsonArray childLinks){
    List<ChildAccount> links = new ArrayList<>();
    for(int i = 0; i < childLinks.length(); i++){
      links.add(parseChildLink(childLinks.getJsonObject(i)));
    }
    return links;
  }

  /**
   * One message per element via parseMessageDetail, in order; used for the Messages array in
   * parseUser.
   */
  public List<Message3> parseMessageList(JsonArray obj) throws ParseException {
    List<Message3> messages = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      messages.add(parseMessageDetail(obj.getJsonObject(i)));
    }
    return messages;
  }

  /**
   * One DiaryEntry per element, in order. A bad diary date aborts the list and the enclosing
   * course parse.
   */
  public List<DiaryEntry> parseDiaryEntries(JsonArray obj) throws ParseException {
    List<DiaryEntry> diaryEntries = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      diaryEntries.add(parseDiaryNote(obj.getJsonObject(i)));
    }
    return diaryEntries;
  }

  /**
   * Both fields default to null. The value is whatever get returns, without conversion to a
   * string.
   */
  public MetaDataEntry parseParam(JsonObjectWrapper obj){

    String param = null;
    param = obj.has("param") ? obj.getString("param") : null;

    Object value = null;
    value = obj.has("value") ? obj.get("value") : null;

    return new MetaDataEntry(param, value);
  }

  /**
   * One Exam per element, in order; the first date failure propagates.
   */
  public List<Exam> parseExams(JsonArray obj) throws ParseException {
    List<Exam> exams = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      exams.add(parseExam(obj.getJsonObject(i)));
    }
    return exams;
  }

  /**
   * One MetaDataEntry per element, in order; used for a file's metaData array.
   */
  public List<MetaDataEntry> parseParams(JsonArray obj){
    List<MetaDataEntry> params = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      params.add(parseParam(obj.getJsonObject(i)));
    }
    return params;
  }

  /**
   * Returns an empty list rather than null when oidc_providers is absent.
   */
  public List<OidcProvider> parseOidcProviderList(JsonObjectWrapper obj){
    List<OidcProvider> providers = new ArrayList<>();
    if(obj.has("oidc_providers")){
      providers.addAll(parseOidcProviders(obj.getJsonArray("oidc_providers")));
    }
    return providers;
  }

  /**
   * Parses a news post and tolerates bad dates instead of throwing. StartDate uses the date-only
   * pattern; because SimpleDateFormat.parse reads only the leading text it needs, a value with a
   * trailing time still parses, with the time ignored.
   */
  public Post parseNews(JsonObjectWrapper obj){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    int Id = obj.has("Id") ? obj.getInt("Id") : 0;

    Date StartDate = null;
    Date EndDate;
    try{
      StartDate = obj.has("StartDate") ?
        sdf.parse(obj.getString("StartDate")) : null;

      // EndDate is parsed only when its text is longer than 7 characters; an empty string or any
      // shorter value gives null.
      EndDate = obj.has("EndDate") && obj.getString("EndDate").length() > 7 ?
        sdf.parse(obj.getString("EndDate")) : null;
    }catch(Exception e){
      e.printStackTrace();
      // A failure in either date leaves EndDate null, and StartDate also stays null when the start
      // date was the one that failed.
      EndDate = null;
    }

    Date Created = null;
    if(obj.has("Created")){
      try{
        // Created tries the time-bearing pattern first and falls back to date-only. If both fail
        // it stays null and the first error is printed.
        Created = sdf1.parse(obj.optString("Created"));
      }catch (Exception e1){
        try{
          Created = sdf.parse(obj.optString("Created"));
        }catch (Exception e2) {
          e1.printStackTrace();
        }
      }
    }

    String Topic = obj.has("Topic") ? obj.getString("Topic") : null;

    String ContentHtml = obj.has("ContentHtml") ? obj.getString("ContentHtml") : null;

    String Description = obj.has("Description") ? obj.getString("Description") : null;

    String Creator = obj.has("Creator") ? obj.getString("Creator") : null;

    return new Post(Id, StartDate, EndDate, Topic, Description, Creator, Created, ContentHtml);
  }

  /**
   * One SchoolClass per element via parseClassRef, in order; parseCourse uses it for the Students
   * array.
   */
  public List<SchoolClass> parseClassRefs(JsonArray obj){
    List<SchoolClass> students = new ArrayList<>();
    for(int i = 0; i < obj.length(); i++){
      students.add(parseClassRef(obj.getJsonObject(i)));
    }
    return students;
  }
}
