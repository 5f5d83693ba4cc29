/*
 * An empty public class that declares no fields, constructors or methods.
 */
package alnenix.com.Main.Defined;

public class ZXT600_KEY {
}
