/*
 * Groups the AuditionModel lists for today and tomorrow into one value.
 */
package fm.weszlo.android.entity

data class ScheduleModel(val today: List<AuditionModel>, val tomorrow: List<AuditionModel>)
