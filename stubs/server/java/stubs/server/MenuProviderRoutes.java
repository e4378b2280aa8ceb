package stubs.server;

import com.google.gson.*;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * The lunch-menu providers' servers, at paths under the stand-in's base URL (the addresses the
 * settings amica_url, jamix_url and aivomenu_url, and the backend's provider list, point at):
 * Amica ({@code /amica}), Jamix ({@code /jamix}), Aivomenu ({@code /aivo}), Aromi stores
 * ({@code /aromi}) and DFJ / Aroma v2 venues ({@code /dfj}). Each has its restaurants, kitchens or
 * regions in memory; the menus of a week are made for the dates asked for, from a rotation of
 * dishes with their diets, so the same day always has the same dishes.
 */
public final class MenuProviderRoutes {
    /** Dishes: name, Amica/Jamix diets, Aromi markings. */
    public static final String[][] DISHES = {
            {"Meatballs and mashed potatoes", "L,G", "L G"}, {"Vegetable soup", "M,G,VEG", "M G VEG"},
            {"Salmon pasta", "L", "L"}, {"Chicken curry with rice", "M,G", "M G"}, {"Pea soup", "M,G", "M G"},
            {"Lentil stew", "M,G,VEG", "M G VEG"}, {"Fish fingers", "L", "L"}, {"Macaroni casserole", "L", "L"},
            {"Vegetable lasagne", "L,VEG", "L VEG"}};
    static final String[] WEEKDAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
    /** Each Aivomenu municipality's schools, as their identifiers end. */
    static final List<String> AIVO_SCHOOLS = List.of("primary-school", "upper-school");

    private MenuProviderRoutes() { }

    /** The dish served on day in line (0 = main, 1 = vegetarian) of a kitchen. */
    public static String[] dish(LocalDate day, int line, int kitchen) {
        int i = (int) ((day.toEpochDay() + kitchen) % 5);
        return line == 0 ? DISHES[i] : DISHES[5 + (i % 4)];
    }

    /** Monday to Friday of from's week; on a weekend, of the next week (what the menus show then). */
    public static List<LocalDate> schoolDays(LocalDate from) {
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = monday(from.getDayOfWeek().getValue() > 5 ? from.plusWeeks(1) : from); out.size() < 5; d = d.plusDays(1)) out.add(d);
        return out;
    }

    static JsonArray diets(String list) { return each(Arrays.asList(list.split(",")), d -> d); }

    static void register(SchoolServiceStandIn s) {
        // ---- Amica: restaurants, a restaurant's week, recipes
        JsonArray amica = new JsonArray();
        amica.add(obj("Restaurant", obj("Id", 3101, "RestaurantImage", "Central school", "Name", "Central school", "Address", "School road 1",
                "LunchServiceName", "School lunch", "LongName", "Amica Central school")));
        amica.add(obj("Restaurant", obj("Id", 3102, "RestaurantImage", "Lakeside school", "Name", "Lakeside school", "Address", "Lake road 5",
                "LunchServiceName", "School lunch", "LongName", "Amica Lakeside school")));
        s.school("GET", "/amica/restaurants", Auth.PUBLIC, q -> ok(amica));
        s.school("GET", "/amica/menus", Auth.PUBLIC, q -> {
            int id = q.needInt("restaurantId");
            refuse(find(amica, r -> r.getAsJsonObject().getAsJsonObject("Restaurant").get("Id").getAsInt() == id) == null, 404, "amica-404", "No restaurant " + id);
            LocalDate from = dateParam(q.param("date"));
            JsonArray days = new JsonArray();
            for (LocalDate d : schoolDays(from)) {
                JsonArray sets = new JsonArray();
                for (int line = 0; line < 2; line++) {
                    String[] dish = dish(d, line, id);
                    int recipe = recipeId(d, line, id);
                    sets.add(obj("Name", line == 0 ? "Lunch" : "Vegetarian lunch", "Price", "2,70",
                            "Meals", List.of(obj("Name", dish[0], "RecipeId", recipe, "Diets", diets(dish[1]), "Nutrients", "", "IconUrl", ""))));
                }
                days.add(obj("DayOfWeek", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), "Date", d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "SetMenus", sets));
            }
            LocalDate week = schoolDays(from).get(0);
            return ok("LunchMenus", days, "WeekNumber", week.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "RequireDietFilters", List.of(), "ExcludeDietFilters", List.of(),
                    "NextWeekMenuStartDate", week.plusWeeks(1).toString());
        });
        s.school("GET", "/amica/recipes", Auth.PUBLIC, q -> {
            int id = q.needInt("id");
            String[] dish = DISHES[Math.floorMod(id, 100) % DISHES.length];
            return ok("RecipeId", id, "Name", dish[0], "Ingredients", dish[0] + " (" + dish[1] + ")");
        });

        // ---- Jamix: customers with kitchens and menu types; a kitchen's menus of a date range
        JsonArray jamix = new JsonArray();
        jamix.add(obj("customerId", "96772", "kitchens", List.of(
                kitchen(96772, 6, "Hill school kitchen", "Hill road 2"), kitchen(96772, 7, "Town day care kitchen", "Town square 1"))));
        s.school("GET", "/jamix/customers", Auth.PUBLIC, q -> ok(jamix));
        s.school("GET", "/jamix/menus/{customer}/{kitchen}", Auth.PUBLIC, q -> {
            JsonObject c = find(jamix, e -> str(e.getAsJsonObject(), "customerId").equals(q.param("customer")));
            refuse(c == null, 404, "jamix-404", "No customer " + q.param("customer"));
            JsonObject k = find(c.getAsJsonArray("kitchens"), e -> str(e.getAsJsonObject(), "kitchenId").equals(q.param("kitchen")));
            refuse(k == null, 404, "jamix-404", "No kitchen " + q.param("kitchen"));
            DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
            LocalDate from = q.param("date") == null ? monday(LocalDate.now()) : LocalDate.parse(q.param("date"), f);
            LocalDate to = q.param("date2") == null ? from.plusDays(4) : LocalDate.parse(q.param("date2"), f);
            JsonObject out = k.deepCopy();
            for (JsonElement t : out.getAsJsonArray("menuTypes")) {
                JsonObject type = t.getAsJsonObject();
                JsonArray days = new JsonArray();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    if (d.getDayOfWeek().getValue() > 5) continue;
                    JsonArray options = new JsonArray();
                    for (int line = 0; line < 2; line++) {
                        String[] dish = dish(d, line, k.get("kitchenId").getAsInt() + type.get("menuTypeId").getAsInt());
                        options.add(obj("name", line == 0 ? "Lunch" : "Vegetarian lunch", "orderNumber", line + 1, "id", recipeId(d, line, type.get("menuTypeId").getAsInt()),
                                "menuItems", List.of(obj("name", dish[0], "orderNumber", 1, "diets", dish[1], "ingredients", dish[0]))));
                    }
                    days.add(obj("date", Integer.parseInt(d.format(f)), "weekday", d.getDayOfWeek().getValue(), "mealoptions", options));
                }
                type.add("menus", each(List.of(1), x -> obj("menuName", str(type, "menuTypeName"), "menuAdditionalName", "", "menuId", type.get("menuTypeId").getAsInt(), "days", days)));
            }
            return ok(each(List.of(1), x -> obj("customerId", str(c, "customerId"), "kitchens", List.of(out))));
        });

        // ---- Aivomenu: regions and municipalities, their menus, images
        s.school("GET", "/aivo/gisdata", Auth.PUBLIC, q -> ok("Name", "Finland", "Code", "FI", "LanguageCode", "en", "Regions", List.of(
                obj("Name", "Uusimaa", "Code", "01", "Municipalities", List.of(obj("Name", "Tuusula", "Code", "858"), obj("Name", "Kerava", "Code", "245"))),
                obj("Name", "Pirkanmaa", "Code", "06", "Municipalities", List.of(obj("Name", "Tampere", "Code", "837"))))));
        s.school("GET", "/aivo/menus", Auth.PUBLIC, q -> {
            String municipality = q.need("municipality");
            JsonArray out = new JsonArray();
            for (String school : AIVO_SCHOOLS) out.add(aivoMenu(municipality + "-" + school, "yyyy-MM-dd"));
            return ok(out);
        });
        for (String image : new String[]{"MealChart.aspx", "MealImage.aspx", "MenuImage.aspx"}) {
            s.school("GET", "/aivo/" + image, Auth.PUBLIC, q -> Reply.bytes(SchoolRoutes.png(image + q.need("Id")), "image/png"));
        }

        // ---- Aromi stores: restaurants with their menu periods and markings; a period's days
        s.school("GET", "/aromi/restaurants", Auth.PUBLIC, q -> {
            String store = q.need("store");
            LocalDate monday = schoolDays(LocalDate.now()).get(0);
            JsonArray restaurants = new JsonArray();
            String[] names = {"Hill school", "North school"};
            for (int i = 0; i < names.length; i++) {
                String id = store + "-" + (i + 1);
                restaurants.add(obj("RestaurantId", id, "Name", names[i], "GeoLocationId", "", "ShowLabel", true, "ShowNutrition", false,
                        "JMenus", List.of(obj("MenuId", id + "-" + monday, "Start", monday.toString(), "End", monday.plusDays(4).toString(), "LinkUrl", ""))));
            }
            return ok("Restaurants", restaurants, "Markings", List.of(obj("Name", "Lactose free", "Initials", "L"), obj("Name", "Milk free", "Initials", "M"),
                    obj("Name", "Gluten free", "Initials", "G"), obj("Name", "Vegetarian", "Initials", "VEG")));
        });
        s.school("GET", "/aromi/menuperiod", Auth.PUBLIC, q -> {
            q.need("store");
            String menu = q.need("menu");
            LocalDate start = dateParam(menu.substring(menu.length() - 10));
            JsonArray days = new JsonArray();
            for (LocalDate d : schoolDays(start)) {
                JsonArray meals = new JsonArray();
                for (int line = 0; line < 2; line++) {
                    String[] dish = dish(d, line, menu.hashCode() & 7);
                    meals.add(obj("MealType", line == 0 ? "Lunch" : "Vegetarian lunch", "Name", dish[0] + " " + dish[2], "Info", "", "Price", "", "Nutritions", List.of()));
                }
                days.add(obj("DateStr", d.format(DateTimeFormatter.ofPattern("d.M.yyyy")), "Date", d.toString(), "WeekDay", WEEKDAYS[d.getDayOfWeek().getValue() - 1],
                        "IsVisible", true, "Meals", meals));
            }
            return ok("Name", "Week " + start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "Start", start.toString(), "End", start.plusDays(4).toString(), "Selected", true, "Days", days);
        });

        s.school("GET", "/aromi/logo", Auth.PUBLIC, q -> Reply.bytes(SchoolRoutes.png("aromi"), "image/png"));
        s.school("GET", "/dfj/{venue}/logo", Auth.PUBLIC, q -> Reply.bytes(SchoolRoutes.png(q.param("venue")), "image/png"));

        // ---- DFJ / Aroma v2 venues: a venue's restaurants (Aroma v2), the menus of this week and the next
        s.school("GET", "/dfj/{venue}", Auth.PUBLIC, q -> {
            String venue = q.param("venue");
            if (venue.startsWith("aromav2") && q.param("id") == null) {
                return ok("items", List.of(obj("id", venue + "-1", "name", "Main kitchen"), obj("id", venue + "-2", "name", "Sports hall cafe")));
            }
            int seed = (venue + q.param("id")).hashCode() & 7;
            JsonArray menus = new JsonArray();
            List<LocalDate> twoWeeks = new ArrayList<>(schoolDays(LocalDate.now()));
            twoWeeks.addAll(schoolDays(LocalDate.now().plusWeeks(1)));
            for (LocalDate d : twoWeeks) {
                JsonArray sections = new JsonArray();
                for (int line = 0; line < 2; line++) {
                    String[] dish = dish(d, line, seed);
                    sections.add(obj("name", line == 0 ? "Lunch" : "Vegetarian lunch", "meals", List.of(obj("id", recipeId(d, line, seed), "name", dish[0]))));
                }
                menus.add(obj("date", d.toString(), "menus", sections));
            }
            return ok("categories", List.of(obj("name", "Lunch", "description", "School lunch"), obj("name", "Vegetarian lunch", "description", "")), "menus", menus);
        });
    }

    /** The Aromi restaurant a menu belongs to: its id is the restaurant's, "-" and the Monday of its week. */
    static String aromiRestaurant(String menuId) { return menuId.length() > 11 ? menuId.substring(0, menuId.length() - 11) : menuId; }

    static int recipeId(LocalDate day, int line, int kitchen) { return (int) (day.toEpochDay() % 100000) * 100 + line * 10 + Math.floorMod(kitchen, 10); }

    static JsonObject kitchen(int customer, int id, String name, String address) {
        return obj("customerId", customer, "kitchenId", id, "kitchenName", name, "address", address, "city", "Tuusula", "info", "",
                "menuTypes", List.of(obj("menuTypeId", id * 10 + 1, "menuTypeName", "Basic menu", "menus", List.of()),
                        obj("menuTypeId", id * 10 + 2, "menuTypeName", "Special diets", "menus", List.of())));
    }

    /** An Aivomenu menu of this week for identifier, a section a day, Offset its days from today (dates in datePattern: the menu host's, or the backend's). */
    static JsonObject aivoMenu(String identifier, String datePattern) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern(datePattern);
        String[] parts = identifier.split("-", 2);
        JsonArray sections = new JsonArray();
        // the rotation of dishes shifted by the municipality's code and the school's place in its list
        int seed = Math.floorMod(Integer.parseInt(parts[0]) + AIVO_SCHOOLS.indexOf(parts.length > 1 ? parts[1] : ""), 5);
        for (LocalDate d : schoolDays(LocalDate.now())) {
            JsonArray items = new JsonArray();
            for (int line = 0; line < 2; line++) {
                String[] dish = dish(d, line, seed);
                int id = recipeId(d, line, seed);
                items.add(obj("ServeDate", d.atStartOfDay().format(f), "IsRealMenuItem", true, "OccationId", 1, "DisplayName", line == 0 ? "Lunch" : "Vegetarian lunch",
                        "Components", List.of(obj("Name", dish[0]), obj("Name", "Salad and bread")), "Id", id, "MealOptionId", String.valueOf(line + 1), "HasImage", true,
                        "MenuItemInfo", aivoNutrition(dish)));
            }
            sections.add(obj("MenuItems", items, "Number", sections.size() + 1, "Offset", java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), d)));
        }
        String name = parts.length > 1 ? Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1).replace('-', ' ') : identifier;
        return obj("Identifier", identifier, "Name", name, "Configuration", obj("DefaultMessage", "", "CustomMessage", "", "MondayEnabled", true, "TuesdayEnabled", true,
                        "WednesdayEnabled", true, "ThursdayEnabled", true, "FridayEnabled", true),
                "Data", sections, "Location", obj("Country", "FI", "Region", "", "Municipality", parts[0]),
                "BlockPeriods", List.of(), "Occations", List.of());
    }

    /** A dish's nutrients as Aivomenu lists them: carbohydrate, fat and protein per 100 g from its place in DISHES, the energy they give, each per portion of its weight too. */
    static JsonObject aivoNutrition(String[] dish) {
        int i = Arrays.asList(DISHES).indexOf(dish), weight = 300 + 20 * i;
        double cho = 12 + i, fat = 3 + i % 4, pro = 5 + i % 3, kcal = 4 * cho + 9 * fat + 4 * pro;
        String[][] codes = {{"CHOAVL", "g", "Carbohydrate"}, {"FAT", "g", "Fat"}, {"PROT", "g", "Protein"}, {"ENERKJ", "kJ", "Energy"}, {"ENERKCAL", "kcal", "Energy"}};
        double[] per100 = {cho, fat, pro, kcal * 4.184, kcal};
        JsonArray nutrients = new JsonArray();
        for (int n = 0; n < codes.length; n++) {
            nutrients.add(obj("NutrientCode", codes[n][0], "AmountPer100", obj("Value", per100[n], "Code", codes[n][1], "Name", codes[n][2]),
                    "AmountPerPort", obj("Value", per100[n] * weight / 100, "Code", codes[n][1], "Name", codes[n][2])));
        }
        return obj("NutrientInfo", nutrients, "TotalWeight", obj("Value", weight, "Code", "g", "Name", "Weight"));
    }

    /** The meal ratings the backend keeps, oldest first (for tests to see what the app sent). */
    public static List<JsonObject> ratings(SchoolServiceStandIn s) {
        synchronized (s) {
            return new ArrayList<>(s.ratings.values());
        }
    }

    /** Another user's (login's) rating of what rating rates, as the backend keeps it (for tests to have a review to like). */
    public static JsonObject rateAs(SchoolServiceStandIn s, String login, JsonObject rating) {
        synchronized (s) {
            JsonObject u = s.users.get(login), r = rating.deepCopy();
            String owner = str(rating, "user");
            r.addProperty("ratingID", s.nextId++);
            r.addProperty("rater", str(u, "Name"));
            r.addProperty("user", u.get("PrimusId").getAsInt() + owner.substring(owner.indexOf(':')));
            r.addProperty("likes", 0);
            s.ratings.put(r.get("ratingID").getAsInt(), r);
            return r;
        }
    }

    static JsonObject find(JsonArray array, java.util.function.Predicate<JsonElement> test) {
        for (JsonElement e : array) if (test.test(e)) return e.getAsJsonObject();
        return null;
    }
}
