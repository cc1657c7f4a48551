/*
 * Holds the default locale, Chinese as used in China.
 */
package roman10.amc.marketdependent;

public class SpecConstants
{
	public static final String DEFAULT_LOCAL = "zh_CN";
}
