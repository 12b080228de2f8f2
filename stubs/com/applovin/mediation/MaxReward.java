// Stand-in for AppLovin MAX (com.applovin.*): only the members this library calls.
package com.applovin.mediation;

/**
 * Empty, unlike AppLovin's MaxReward, which has getLabel and getAmount.
 */
public interface MaxReward {
}
