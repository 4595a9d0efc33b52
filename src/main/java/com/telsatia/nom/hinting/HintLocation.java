/*
 * Places a hint may ask to be shown, held by HintItem.
 */
package com.telsatia.nom.hinting;

public enum HintLocation {
    enter_edge,
    exit_edge,
    main_content,
    action_bar,
    center,
    video_controls
}
