/*
 * Names the four banner variants that InfoBanner can be given.
 */
package id.raldaza.ui.components

enum class BannerType {
    Info, Success, Warning, Error
}
