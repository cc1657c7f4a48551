/*
 * Fixes at compile time which pro-feature policy applies, here the one that keeps ads, and holds a
 * key string.
 */
package roman10.amc.marketdependent;

public class ProFeatureValidator 
{
	public static final int ANDROID_MARKET_PRO_POLICY = 1;
	public static final int CHINA_MARKET_PRO_WITH_ADS_POLICY = 2;
	
	public static final int POLICY_IN_USE = CHINA_MARKET_PRO_WITH_ADS_POLICY;
	
	public static final String DOMOB_PUBKEY = "DOMOB_PUBKEY_PLACEHOLDER";
}
