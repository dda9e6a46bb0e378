/*
 * Part of the in-memory stand-in for DynamoDB Local (not used by this project: vendor licence),
 * written for this project from its callers. Value helpers for InMemoryDynamoDB: types, copies,
 * equality and ordering of AttributeValues, the legacy ComparisonOperators and the errors.
 */
package com.amazonaws.services.dynamodbv2.local.embedded;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class InMemoryValues {

    private InMemoryValues() {
    }

    // ---- errors ----

    static <E extends AmazonServiceException> E error(E e, String code) {
        e.setErrorCode(code);
        e.setStatusCode(400);
        e.setErrorType(AmazonServiceException.ErrorType.Client);
        e.setServiceName("AmazonDynamoDBv2");
        return e;
    }

    /** Throws a ValidationException unless ok. */
    static void require(boolean ok, String message) {
        if (!ok) {
            throw error(new AmazonDynamoDBException(message), "ValidationException");
        }
    }

    // ---- types and copies ----

    /** The DynamoDB type name of v ("S", "N", "B", "SS", "NS", "BS", "M", "L", "NULL", "BOOL"), null if unset. */
    static String type(AttributeValue v) {
        if (v == null) return null;
        if (v.getS() != null) return "S";
        if (v.getN() != null) return "N";
        if (v.getB() != null) return "B";
        if (v.getSS() != null) return "SS";
        if (v.getNS() != null) return "NS";
        if (v.getBS() != null) return "BS";
        if (v.getM() != null) return "M";
        if (v.getL() != null) return "L";
        if (v.getNULL() != null) return "NULL";
        if (v.getBOOL() != null) return "BOOL";
        return null;
    }

    static ByteBuffer copy(ByteBuffer b) {
        ByteBuffer d = b.duplicate();
        byte[] bytes = new byte[d.remaining()];
        d.get(bytes);
        return ByteBuffer.wrap(bytes);
    }

    static byte[] bytes(ByteBuffer b) {
        return copy(b).array();
    }

    static AttributeValue copy(AttributeValue v) {
        AttributeValue c = new AttributeValue();
        c.setS(v.getS());
        c.setN(v.getN());
        c.setB(v.getB() == null ? null : copy(v.getB()));
        c.setSS(v.getSS() == null ? null : new ArrayList<>(v.getSS()));
        c.setNS(v.getNS() == null ? null : new ArrayList<>(v.getNS()));
        c.setBS(v.getBS() == null ? null : v.getBS().stream().map(InMemoryValues::copy).collect(Collectors.toList()));
        c.setM(v.getM() == null ? null : copy(v.getM()));
        c.setL(v.getL() == null ? null : v.getL().stream().map(InMemoryValues::copy).collect(Collectors.toList()));
        c.setNULL(v.getNULL());
        c.setBOOL(v.getBOOL());
        return c;
    }

    static Map<String, AttributeValue> copy(Map<String, AttributeValue> item) {
        Map<String, AttributeValue> c = new LinkedHashMap<>();
        item.forEach((k, v) -> c.put(k, copy(v)));
        return c;
    }

    static BigDecimal number(String n) {
        try {
            return new BigDecimal(n.trim());
        } catch (NumberFormatException e) {
            throw error(new AmazonDynamoDBException("The parameter cannot be converted to a numeric value: " + n),
                    "ValidationException");
        }
    }

    /** A string that is equal for equal scalars (S, N, B) and differs otherwise. */
    static String canon(String type, Object scalar) {
        switch (type) {
            case "S": return "S:" + scalar;
            case "N": return "N:" + number((String) scalar).stripTrailingZeros().toPlainString();
            default: return "B:" + Base64.getEncoder().encodeToString(bytes((ByteBuffer) scalar));
        }
    }

    static String canon(AttributeValue v) {
        String t = type(v);
        return canon(t, "S".equals(t) ? v.getS() : "N".equals(t) ? v.getN() : v.getB());
    }

    private static Set<String> canonSet(AttributeValue v) {
        switch (type(v)) {
            case "SS": return v.getSS().stream().map(s -> canon("S", s)).collect(Collectors.toSet());
            case "NS": return v.getNS().stream().map(s -> canon("N", s)).collect(Collectors.toSet());
            default: return v.getBS().stream().map(b -> canon("B", b)).collect(Collectors.toSet());
        }
    }

    static boolean isScalar(String type) {
        return "S".equals(type) || "N".equals(type) || "B".equals(type);
    }

    static boolean isSet(String type) {
        return "SS".equals(type) || "NS".equals(type) || "BS".equals(type);
    }

    // ---- equality and order ----

    static boolean eq(AttributeValue a, AttributeValue b) {
        String t = type(a);
        if (t == null || !t.equals(type(b))) return false;
        if (isScalar(t)) return canon(a).equals(canon(b));
        if (isSet(t)) return canonSet(a).equals(canonSet(b));
        switch (t) {
            case "L":
                if (a.getL().size() != b.getL().size()) return false;
                for (int i = 0; i < a.getL().size(); i++) {
                    if (!eq(a.getL().get(i), b.getL().get(i))) return false;
                }
                return true;
            case "M":
                if (!a.getM().keySet().equals(b.getM().keySet())) return false;
                return a.getM().keySet().stream().allMatch(k -> eq(a.getM().get(k), b.getM().get(k)));
            case "BOOL": return a.getBOOL().equals(b.getBOOL());
            default: return true; // NULL
        }
    }

    /** Orders two scalars of one type (S by UTF-8 bytes, N numerically, B by unsigned bytes); null if not comparable. */
    static Integer cmp(AttributeValue a, AttributeValue b) {
        String t = type(a);
        if (t == null || !isScalar(t) || !t.equals(type(b))) return null;
        switch (t) {
            case "S": return Arrays.compareUnsigned(a.getS().getBytes(StandardCharsets.UTF_8), b.getS().getBytes(StandardCharsets.UTF_8));
            case "N": return number(a.getN()).compareTo(number(b.getN()));
            default: return Arrays.compareUnsigned(bytes(a.getB()), bytes(b.getB()));
        }
    }

    // ---- legacy conditions ----

    /** Evaluates the legacy ComparisonOperator op on attribute a (null when absent) against vals. */
    static boolean compare(AttributeValue a, String op, List<AttributeValue> vals) {
        require(op != null, "ComparisonOperator is required");
        int n = vals == null ? 0 : vals.size();
        switch (op) {
            case "NULL": case "NOT_NULL":
                args(op, n, 0);
                return (a == null) == op.equals("NULL");
            case "EQ": case "NE": {
                args(op, n, 1);
                boolean eq = a != null && eq(a, vals.get(0));
                return op.equals("EQ") == eq;
            }
            case "LT": case "LE": case "GT": case "GE": {
                args(op, n, 1);
                scalarArg(op, vals.get(0));
                Integer c = cmp(a, vals.get(0));
                if (c == null) return false;
                return op.equals("LT") ? c < 0 : op.equals("LE") ? c <= 0 : op.equals("GT") ? c > 0 : c >= 0;
            }
            case "BETWEEN": {
                args(op, n, 2);
                scalarArg(op, vals.get(0));
                Integer bounds = cmp(vals.get(0), vals.get(1));
                require(bounds != null && bounds <= 0, "Invalid BETWEEN condition: the lower bound must not exceed the upper bound");
                Integer lo = cmp(a, vals.get(0));
                Integer hi = cmp(a, vals.get(1));
                return lo != null && hi != null && lo >= 0 && hi <= 0;
            }
            case "BEGINS_WITH": {
                args(op, n, 1);
                AttributeValue p = vals.get(0);
                String pt = type(p);
                require("S".equals(pt) || "B".equals(pt), "BEGINS_WITH takes a String or Binary value");
                if (!pt.equals(type(a))) return false;
                if ("S".equals(pt)) return a.getS().startsWith(p.getS());
                byte[] ab = bytes(a.getB());
                byte[] pb = bytes(p.getB());
                return ab.length >= pb.length && Arrays.equals(Arrays.copyOf(ab, pb.length), pb);
            }
            case "IN":
                require(n >= 1, "Invalid number of argument(s) for the IN ComparisonOperator");
                return a != null && vals.stream().anyMatch(v -> eq(a, v));
            case "CONTAINS": case "NOT_CONTAINS": {
                args(op, n, 1);
                scalarArg(op, vals.get(0));
                return op.equals("CONTAINS") == contains(a, vals.get(0));
            }
            default:
                throw error(new AmazonDynamoDBException("Unsupported ComparisonOperator: " + op), "ValidationException");
        }
    }

    private static boolean contains(AttributeValue a, AttributeValue v) {
        String t = type(a);
        String vt = type(v);
        if (t == null) return false;
        if (t.equals("S") && vt.equals("S")) return a.getS().contains(v.getS());
        if (t.equals("B") && vt.equals("B")) {
            String hay = new String(bytes(a.getB()), StandardCharsets.ISO_8859_1);
            return hay.contains(new String(bytes(v.getB()), StandardCharsets.ISO_8859_1));
        }
        if (isSet(t) && t.equals(vt + "S")) return canonSet(a).contains(canon(v));
        if (t.equals("L")) return a.getL().stream().anyMatch(e -> eq(e, v));
        return false;
    }

    private static void args(String op, int n, int expected) {
        require(n == expected, "Invalid number of argument(s) for the " + op + " ComparisonOperator");
    }

    private static void scalarArg(String op, AttributeValue v) {
        require(isScalar(type(v)), "ComparisonOperator " + op + " is not valid for the type " + type(v));
    }

    // ---- sets (UpdateItem ADD / DELETE) ----

    /** The union (add) or difference of two sets of one type; null when the result is empty. */
    static AttributeValue setOp(AttributeValue cur, AttributeValue v, boolean add) {
        String t = type(v);
        require(t.equals(type(cur)), "Type mismatch for attribute to update");
        Map<String, Object> elems = new LinkedHashMap<>();
        putElems(elems, cur, t);
        Map<String, Object> other = new LinkedHashMap<>();
        putElems(other, v, t);
        if (add) {
            other.forEach(elems::putIfAbsent);
        } else {
            elems.keySet().removeAll(other.keySet());
        }
        if (elems.isEmpty()) return null;
        List<Object> list = new ArrayList<>(elems.values());
        switch (t) {
            case "SS": return new AttributeValue().withSS(list.stream().map(String.class::cast).collect(Collectors.toList()));
            case "NS": return new AttributeValue().withNS(list.stream().map(String.class::cast).collect(Collectors.toList()));
            default: return new AttributeValue().withBS(list.stream().map(ByteBuffer.class::cast).collect(Collectors.toList()));
        }
    }

    private static void putElems(Map<String, Object> into, AttributeValue set, String t) {
        List<?> list = t.equals("SS") ? set.getSS() : t.equals("NS") ? set.getNS() : set.getBS();
        for (Object e : new LinkedHashSet<>(list)) {
            into.putIfAbsent(canon(t.substring(0, 1), e), e instanceof ByteBuffer ? copy((ByteBuffer) e) : e);
        }
    }
}
