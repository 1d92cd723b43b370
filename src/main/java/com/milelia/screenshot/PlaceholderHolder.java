package com.milelia.screenshot;

class PlaceholderHolder {
}
