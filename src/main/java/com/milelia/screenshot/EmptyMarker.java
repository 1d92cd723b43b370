package com.milelia.screenshot;

class EmptyMarker {
}
