high segment 1
