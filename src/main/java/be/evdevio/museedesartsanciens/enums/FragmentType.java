/*
 * Lists the screens that the navigation can push, one constant for each kind of fragment.
 */
package be.evdevio.museedesartsanciens.enums;

public enum FragmentType {
    LANGUAGE,
    DATAS_UPDATE,
    FOLDER,
    ART,
    INFOS_MUSEUM,
    INFOS_APP,
    QUIZZ_SETTINGS
}
