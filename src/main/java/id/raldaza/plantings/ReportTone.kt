/*
 * Colour states for the report card, chosen by ReportPresentation.
 */
package id.raldaza.plantings

enum class ReportTone { Due, Submitted, Neutral, Uploading, Failed }
