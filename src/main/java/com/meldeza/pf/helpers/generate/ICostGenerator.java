/*
 * Contract for strategies that build a fresh CostGenerateModel of cost groups and costs.
 */
package com.meldeza.pf.helpers.generate;

import com.meldeza.pf.data.models.cost.CostGenerateModel;

public interface ICostGenerator {
    CostGenerateModel generate();
}
