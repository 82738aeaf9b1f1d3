/*
 * Stand-in for the host platform's query filter: a property path, a comparison and a value, joined
 * with others by and/or. The stand-in evaluates it in Java against data objects (kd.bos.host.Paths).
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class QFilter {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    /** The filter as text (JSON: p, c, v and the nested filters n of o and f), for fromSerializedString. */
    public String toSerializedString() {
        try {
            return JSON.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("c", cp);
        map.put("v", value != null && (value instanceof Collection || value.getClass().isArray()) ? items(value) : value);
        List<Map<String, Object>> nested = new ArrayList<>();
        for (Object[] nest : nests) {
            nested.add(Map.of("o", nest[0], "f", ((QFilter) nest[1]).toMap()));
        }
        map.put("n", nested);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(JSON.readValue(text, Map.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("p"), (String) map.get("c"), map.get("v"));
        for (Map<String, Object> nest : (List<Map<String, Object>>) map.get("n")) {
            filter.nests.add(new Object[] {nest.get("o"), fromMap((Map<String, Object>) nest.get("f"))});
        }
        return filter;
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    /** Evaluates the filter; the resolver gives the values a property path has on the row. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(List<Object> actuals) {
        if (actuals.isEmpty()) {
            actuals = new ArrayList<>();
            actuals.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object actual : actuals) {
            boolean match = matches(actual);
            // A negative comparison must hold for every value, a positive one for any value.
            if (negative && !match) {
                return false;
            }
            if (!negative && match) {
                return true;
            }
        }
        return negative;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("Unsupported comparison " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object item : items(value)) {
            if (equal(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        Object shown = value != null && (value instanceof Collection || value.getClass().isArray()) ? items(value) : value;
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + shown);
        for (Object[] nest : nests) {
            text.append(" ").append(nest[0]).append(" ").append(nest[1]);
        }
        return text.append(")").toString();
    }
}
