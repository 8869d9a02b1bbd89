// Stands in for MapLibre Android's Expression (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole). An Expression holds an operator
// and its arguments; toArray() gives the style-spec array form and toString() its JSON.
package org.maplibre.android.style.expressions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A style-spec expression: an operator with argument expressions, or a literal value. */
public class Expression {
  private final String operator;
  private final Expression[] arguments;

  public Expression(String operator, Expression... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  Expression() {
    this.operator = null;
    this.arguments = null;
  }

  public static Expression literal(Number number) {
    return new ExpressionLiteral(number);
  }

  public static Expression literal(String string) {
    return new ExpressionLiteral(string);
  }

  public static Expression literal(boolean bool) {
    return new ExpressionLiteral(bool);
  }

  public static Expression literal(Object object) {
    if (object instanceof Expression) throw new IllegalArgumentException("Can't convert an expression to a literal");
    if (object != null && object.getClass().isArray()) {
      Object[] values = new Object[Array.getLength(object)];
      for (int i = 0; i < values.length; i++) values[i] = Array.get(object, i);
      return new ExpressionLiteral(values);
    }
    return new ExpressionLiteral(object);
  }

  public static Expression zoom() {
    return new Expression("zoom");
  }

  public static Expression geometryType() {
    return new Expression("geometry-type");
  }

  public static Expression get(String key) {
    return new Expression("get", literal(key));
  }

  public static Expression has(String key) {
    return new Expression("has", literal(key));
  }

  public static Expression eq(Expression compareOne, Expression compareTwo) {
    return new Expression("==", compareOne, compareTwo);
  }

  public static Expression neq(Expression compareOne, Expression compareTwo) {
    return new Expression("!=", compareOne, compareTwo);
  }

  public static Expression gt(Expression compareOne, Expression compareTwo) {
    return new Expression(">", compareOne, compareTwo);
  }

  public static Expression gte(Expression compareOne, Expression compareTwo) {
    return new Expression(">=", compareOne, compareTwo);
  }

  public static Expression lt(Expression compareOne, Expression compareTwo) {
    return new Expression("<", compareOne, compareTwo);
  }

  public static Expression lte(Expression compareOne, Expression compareTwo) {
    return new Expression("<=", compareOne, compareTwo);
  }

  public static Expression all(Expression... input) {
    return new Expression("all", input);
  }

  public static Expression any(Expression... input) {
    return new Expression("any", input);
  }

  public static Expression not(Expression input) {
    return new Expression("!", input);
  }

  public static Expression coalesce(Expression... input) {
    return new Expression("coalesce", input);
  }

  public static Expression switchCase(Expression... input) {
    return new Expression("case", input);
  }

  public static Expression match(Expression... input) {
    return new Expression("match", input);
  }

  public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
    List<Expression> args = new ArrayList<>();
    args.add(input);
    for (Stop stop : stops) {
      args.add(toExpression(stop.value));
      args.add(toExpression(stop.output));
    }
    args.add(defaultOutput);
    return new Expression("match", args.toArray(new Expression[0]));
  }

  public static Expression concat(Expression... input) {
    return new Expression("concat", input);
  }

  public static Expression product(Expression... numbers) {
    return new Expression("*", numbers);
  }

  public static Expression subtract(Expression first, Expression second) {
    return new Expression("-", first, second);
  }

  public static Expression min(Expression... numbers) {
    return new Expression("min", numbers);
  }

  public static Expression max(Expression... numbers) {
    return new Expression("max", numbers);
  }

  public static Expression toColor(Expression input) {
    return new Expression("to-color", input);
  }

  public static Interpolator linear() {
    return new Interpolator("linear");
  }

  public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
    List<Expression> args = new ArrayList<>();
    args.add(interpolation);
    args.add(number);
    for (Stop stop : stops) {
      args.add(toExpression(stop.value));
      args.add(toExpression(stop.output));
    }
    return new Expression("interpolate", args.toArray(new Expression[0]));
  }

  public static Stop stop(Object stop, Object value) {
    return new Stop(stop, value);
  }

  /** Parses an expression from its JSON array form, e.g. {@code ["get", "name"]}. */
  public static Expression raw(String rawExpression) {
    // This stub parses the text with org.json, whereas MapLibre's raw parses it with Gson, so
    // malformed input raises an IllegalArgumentException wrapping a JSONException instead of
    // Gson's parse exception.
    try {
      return fromJson(new JSONArray(rawExpression));
    } catch (JSONException e) {
      throw new IllegalArgumentException("Not a JSON expression: " + rawExpression, e);
    }
  }

  private static Expression fromJson(JSONArray array) {
    if (array.length() == 0) throw new IllegalArgumentException("Empty expression");
    String op = array.optString(0);
    if ("literal".equals(op) && array.length() == 2) return literal(fromJsonValue(array.opt(1)));
    Expression[] args = new Expression[array.length() - 1];
    for (int i = 1; i < array.length(); i++) {
      Object value = array.opt(i);
      args[i - 1] = value instanceof JSONArray ? fromJson((JSONArray) value) : literal(fromJsonValue(value));
    }
    return new Expression(op, args);
  }

  private static Object fromJsonValue(Object value) {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      Object[] out = new Object[array.length()];
      for (int i = 0; i < out.length; i++) out[i] = fromJsonValue(array.opt(i));
      return out;
    }
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) return value.toString();
    return value;
  }

  private static Expression toExpression(Object value) {
    return value instanceof Expression ? (Expression) value : literal(value);
  }

  /** The style-spec array form: the operator, then each argument's value or array. */
  public Object[] toArray() {
    List<Object> array = new ArrayList<>();
    array.add(operator);
    if (arguments != null) {
      for (Expression argument : arguments) {
        array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).toValue() : argument.toArray());
      }
    }
    return array.toArray();
  }

  @Override public String toString() {
    return toJson(toArray());
  }

  static String toJson(Object value) {
    if (value instanceof Object[]) {
      StringBuilder builder = new StringBuilder("[");
      Object[] items = (Object[]) value;
      for (int i = 0; i < items.length; i++) {
        if (i > 0) builder.append(", ");
        builder.append(toJson(items[i]));
      }
      return builder.append(']').toString();
    }
    if (value instanceof String) return JSONObject.quote((String) value);
    return String.valueOf(value);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Expression)) return false;
    return Arrays.deepEquals(toArray(), ((Expression) o).toArray());
  }

  @Override public int hashCode() {
    return Arrays.deepHashCode(toArray());
  }

  /** A literal value. */
  public static class ExpressionLiteral extends Expression {
    protected final Object literal;

    public ExpressionLiteral(Object object) {
      this.literal = object;
    }

    /** The value as it stands inside an enclosing array: arrays are wrapped in "literal". */
    public Object toValue() {
      return literal instanceof Object[] ? new Object[] {"literal", literal} : literal;
    }

    @Override public Object[] toArray() {
      return new Object[] {"literal", literal};
    }

    @Override public String toString() {
      return toJson(toValue());
    }
  }

  /** An interpolation type such as linear. */
  public static class Interpolator extends Expression {
    Interpolator(String operator, Expression... arguments) {
      super(operator, arguments);
    }
  }

  /** One input/output pair of an interpolate, step or match expression. */
  public static class Stop {
    private final Object value;
    private final Object output;

    public Stop(Object value, Object output) {
      this.value = value;
      this.output = output;
    }
  }
}
