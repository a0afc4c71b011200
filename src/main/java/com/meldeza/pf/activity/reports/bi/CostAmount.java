/*
 * Holds one cost group id as a package-level field.
 */
package com.meldeza.pf.activity.reports.bi;

import java.util.UUID;

class CostAmount
{
  UUID groupId;
}
