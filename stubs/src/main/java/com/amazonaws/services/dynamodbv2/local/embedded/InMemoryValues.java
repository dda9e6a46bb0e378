/*
 * Part of the in-memory stand-in for DynamoDB Local (not used by this project: vendor licence),
 * written for this project from its callers. Value helpers for InMemoryDynamoDB: types, copies,
 * equality and ordering of the scalar AttributeValues (S, N, B) the callers store, the legacy
 * ComparisonOperators they send (EQ, BEGINS_WITH) and the errors.
 */
package com.amazonaws.services.dynamodbv2.local.embedded;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** The DynamoDB type name of v ("S", "N", "B"), null if unset or of another type. */
    static String type(AttributeValue v) {
        if (v == null) return null;
        if (v.getS() != null) return "S";
        if (v.getN() != null) return "N";
        if (v.getB() != null) return "B";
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
        return new AttributeValue().withS(v.getS()).withN(v.getN()).withB(v.getB() == null ? null : copy(v.getB()));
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

    // ---- equality and order ----

    static boolean eq(AttributeValue a, AttributeValue b) {
        String t = type(a);
        return t != null && t.equals(type(b)) && canon(a).equals(canon(b));
    }

    /** Orders two scalars of one type (S by UTF-8 bytes, N numerically, B by unsigned bytes); null if not comparable. */
    static Integer cmp(AttributeValue a, AttributeValue b) {
        String t = type(a);
        if (t == null || !t.equals(type(b))) return null;
        switch (t) {
            case "S": return Arrays.compareUnsigned(a.getS().getBytes(StandardCharsets.UTF_8), b.getS().getBytes(StandardCharsets.UTF_8));
            case "N": return number(a.getN()).compareTo(number(b.getN()));
            default: return Arrays.compareUnsigned(bytes(a.getB()), bytes(b.getB()));
        }
    }

    // ---- legacy conditions ----

    /** Evaluates the legacy ComparisonOperator op (EQ or BEGINS_WITH) on attribute a (null when absent) against vals. */
    static boolean compare(AttributeValue a, String op, List<AttributeValue> vals) {
        require(vals != null && vals.size() == 1, "Invalid number of argument(s) for the " + op + " ComparisonOperator");
        AttributeValue v = vals.get(0);
        if ("EQ".equals(op)) {
            return a != null && eq(a, v);
        }
        // Only EQ and BEGINS_WITH are handled; DynamoDB's other legacy operators (NE, LT, GT,
        // BETWEEN, IN and so on) are rejected here as unsupported.
        require("BEGINS_WITH".equals(op), "Unsupported ComparisonOperator: " + op);
        // This stub accepts only a String value for BEGINS_WITH, while DynamoDB also accepts
        // Binary.
        require("S".equals(type(v)), "BEGINS_WITH takes a String value");
        return a != null && a.getS() != null && a.getS().startsWith(v.getS());
    }
}
